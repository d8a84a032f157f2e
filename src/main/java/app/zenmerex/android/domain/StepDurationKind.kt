package app.zenmerex.android.domain

/** The three ways a step can end. */
enum class StepDurationKind(val label: String) {
    Time("Time"),
    Distance("Distance"),
    /**
     * The label reads "Free row", so it differs from the case name.
     */
    Free("Free row"),
}
