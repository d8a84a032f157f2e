package app.zenmerex.android.domain

/**
 * A confirmed start request: the template to run (null for a free row),
 * the effort adjustment, when it was requested and why.
 */
data class PendingStart(
    val template: WorkoutTemplate?,
    val effort: EffortAdjustment,
    val requestedAtNanos: Long,
    val reason: String,
) {
    /**
     * A null template is a free row and gets a fixed label.
     */
    val what: String get() = template?.title ?: "Free row"

    companion object {
        /**
         * This is 300 s. Against requestedAtNanos that is 3×10¹¹ ns.
         */
        const val LIFETIME_SECONDS = 300.0
    }
}
