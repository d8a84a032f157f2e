/*
 * Pairs a workout template with a main-work duration in seconds.
 */
package app.zenmerex.android.ui.history

import app.zenmerex.android.domain.WorkoutTemplate

data class SessionWorkout(val template: WorkoutTemplate, val mainWorkSeconds: Double)
