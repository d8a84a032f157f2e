/*
 * Holds the title, attempt count and optional last-rowed text for a notice.
 */
package app.zenmerex.android.ui.builder

data class ExistingWorkoutNotice(
    val title: String,
    val attempts: Int,
    val lastRowed: String?,
)
