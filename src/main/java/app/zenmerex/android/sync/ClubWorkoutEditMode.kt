/*
 * Two edit modes, each paired with its lowercase raw string value.
 */
package app.zenmerex.android.sync

enum class ClubWorkoutEditMode(val raw: String) {
    Reset("reset"),
    New("new"),
}
