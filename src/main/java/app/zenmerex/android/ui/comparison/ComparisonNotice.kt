package app.zenmerex.android.ui.comparison

/** A comparison failure in the words the screen shows — a headline plus its detail. */
data class ComparisonNotice(val title: String, val message: String)
