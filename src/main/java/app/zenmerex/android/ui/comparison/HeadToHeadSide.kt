package app.zenmerex.android.ui.comparison

/** A and B as they arrived in the answer. */
enum class HeadToHeadSide { A, B }
