/*
 * Bundles a workout template, its effort adjustment and the warmup-skip flag.
 */
package app.zenmerex.android.ui.live

import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.WorkoutTemplate

data class ErgChoice(val template: WorkoutTemplate, val adjustment: EffortAdjustment, val skipWarmup: Boolean)
