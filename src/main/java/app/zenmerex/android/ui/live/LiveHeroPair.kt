/*
 * Draws the live session's large readout: the current live watts, shown either as watts or
 * converted to a /500 m pace, with the current interval's target on the right in the same unit.
 * Tapping anywhere on the row calls onToggleMetric. The caller is expected to flip
 * state.metricDisplay, which recomposes the row with the other metric. The hero colour and the
 * target text both use pb5kSeconds from the same state.
 */
package app.zenmerex.android.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.domain.Target
import app.zenmerex.android.domain.offsetSeconds
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.token

import java.util.Locale

@Composable
fun LiveHeroPair(
    state: LiveSessionState,
    onToggleMetric: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val showPace = state.metricDisplay == MetricDisplay.Pace
    val watts = state.currentLiveWatts
    // The pace text is computed on every recomposition, even when watts are shown, so both split
    // parts below are always available.
    val paceText = PaceMath.formatTenths(PowerMath.pace500FromWatts(watts))
    // Splits at the first dot. A text such as 1:45.3 gives 1:45 here and .3 below, because the
    // tenth keeps its dot. With no dot, the whole text goes here and the tenth is empty.
    val paceWhole = paceText.indexOf('.').takeIf { it >= 0 }?.let { paceText.substring(0, it) } ?: paceText
    val paceTenth = paceText.indexOf('.').takeIf { it >= 0 }?.let { paceText.substring(it) } ?: ""
    val heroLabel = if (showPace) "/500 M · PACE" else "WATTS"

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.smPlus)
            .appPress(press = AppPress.Row, onClick = onToggleMetric)
            .semantics {
                contentDescription = if (showPace) "Pace, large" else "Power, large"
                stateDescription = "Swaps pace and power"
            },
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.smPlus),
        verticalAlignment = Alignment.Bottom,
    ) {
        Column {
            Row(verticalAlignment = Alignment.Top) {
                // Baseline alignment keeps the smaller tenth style on the same baseline as the
                // larger whole part.
                AppText(
                    text = if (showPace) paceWhole else watts.toString(),
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.heroPair,
                    color = heroTint(state),
                    maxLines = 1,
                    softWrap = false,
                )
                // The tenth is drawn only in pace mode and only when the text had a dot.
                if (showPace && paceTenth.isNotEmpty()) {
                    AppText(
                        text = paceTenth,
                        modifier = Modifier.alignByBaseline(),
                        style = AppTheme.Typography.heroPairTenth,
                        color = heroTint(state),
                        maxLines = 1,
                        softWrap = false,
                    )
                }
            }
            CapsLabel(heroLabel)
        }

        // The weighted spacer pushes the target column to the right edge. Its minimum width keeps
        // a gap when both texts are wide.
        Spacer(modifier = Modifier.weight(1f).widthIn(min = AppTheme.Spacing.xs))

        // When there is no target text, the right-hand column is left out entirely.
        targetText(state, showPace)?.let { target ->
            Column(horizontalAlignment = Alignment.End) {
                AppText(
                    text = target,
                    style = AppTheme.Typography.heroPairSecondary,
                    color = AppTheme.Palette.textPrimary,
                    maxLines = 1,
                    softWrap = false,
                )
                CapsLabel("TARGET")
            }
        }
    }
}

@Composable
private fun CapsLabel(text: String) {
    AppText(
        text = text.uppercase(Locale.ROOT),
        style = AppTheme.Typography.capsLabel,
        color = AppTheme.Palette.textSecondary,
        maxLines = 1,
        softWrap = false,
    )
}

@Composable
private fun heroTint(state: LiveSessionState): Color {
    val held = state.currentLiveWatts
    // Zero or negative watts skip the band lookup and use the default live ink.
    if (held <= 0) return AppTheme.Palette.liveValueInk
    // If offsetSeconds gives null, the elvis operator returns the default ink instead of a band
    // colour.
    val band = IntensityBand.offsetSeconds(
        Target.Watts(held),
        state.pb5kSeconds,
    )?.let { IntensityBand.band(it) }
        ?: return AppTheme.Palette.liveValueInk
    return AppTheme.Palette.bandInk(band.token())
}

private fun targetText(
    state: LiveSessionState,
    showPace: Boolean,
): String? {
    // With no current interval, or an interval without a target, the function returns null and the
    // target column is hidden.
    val target = state.currentInterval?.target ?: return null
    return if (showPace) {
        // A null pace from displayPace500 also yields null. The value is widened to Double to suit
        // formatTenths.
        target.displayPace500(state.pb5kSeconds)?.toDouble()?.let(PaceMath::formatTenths)
    } else {
        // The watts value is truncated by toInt before it is formatted.
        target.displayWatts(state.pb5kSeconds)?.toInt()?.let(PowerDisplay::string)
    }
}
