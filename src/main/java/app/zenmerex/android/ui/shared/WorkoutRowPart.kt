/*
 * Declares three fixed values naming parts of a workout row.
 */
package app.zenmerex.android.ui.shared

enum class WorkoutRowPart {
    Whole,
    Face,
    Expansion,
}
