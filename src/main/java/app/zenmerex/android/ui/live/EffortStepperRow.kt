/*
 * Shows the effort ratio as a pace dial: the ratio adjusts the PB pace, which is shown in tenths,
 * and each tap moves the shown pace half a second and reports the matching ratio through onRatio.
 */
package app.zenmerex.android.ui.live

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.ui.shared.DialRow
import kotlin.math.max

@Composable
fun EffortStepperRow(pbPace: Double, ratio: Double, onRatio: (Double) -> Unit, modifier: Modifier = Modifier) {
    val shownPace = EffortAdjustment(ratio).adjustedPacePer500(pbPace)
    val s = PaceMath.formatTenths(shownPace)
    DialRow(
        label = "AS-IF 5K PACE",
        value = s,
        onDown = { step(shownPace, pbPace, onRatio, -0.5) },
        onUp = { step(shownPace, pbPace, onRatio, +0.5) },
        modifier = modifier,
    )
}

/** Snaps the shown pace to half seconds, moves it by [delta] and reports the matching ratio. */
private fun step(shownPace: Double, pbPace: Double, onRatio: (Double) -> Unit, delta: Double) {
    // Doubling, rounding and halving snaps to half seconds, so 101.3 gives 101.5 and then 101.0
    // after a down tap; never below 40.
    val snapped = max(40.0, Rounding.halfAwayFromZero(shownPace * 2) / 2 + delta)
    onRatio(max(0.7, EffortAdjustment.ratio(snapped, pbPace)))
}
