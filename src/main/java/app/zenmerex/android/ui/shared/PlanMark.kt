package app.zenmerex.android.ui.shared

/** The repeat-count badge attached to a set's first row. */
internal class PlanMark(val count: String)
