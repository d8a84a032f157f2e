package app.zenmerex.android.ui.live

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

import app.zenmerex.android.ui.shared.AppTheme

/** One blink of the free row, dim and back. */
private const val FREE_BLINK_MILLIS = 900

/**
 * The live row of [model]: the [WorkCardView] for a planned interval, or the blinking free row
 * while rowing without a plan. Nothing is drawn once the session [isFinished] or when there is no
 * current row. Unless [bottomFlush], the panel keeps a gap below itself.
 */
@Composable
fun SessionCurrentPanel(
    model: LapListModel,
    state: LiveSessionState,
    metrics: LiveMetrics,
    isFinished: Boolean = false,
    bottomFlush: Boolean = false,
    modifier: Modifier = Modifier,
) {
    if (isFinished) return
    val current = model.sections.asSequence().flatMap { it.rows }
        .firstOrNull { it is LapListModel.Row.Current || it is LapListModel.Row.CurrentFree } ?: return
    val panel = modifier.fillMaxWidth().then(if (bottomFlush) Modifier else Modifier.padding(bottom = AppTheme.Spacing.xs))
    when (current) {
        is LapListModel.Row.Current -> WorkCardView(
            interval = current.interval,
            number = current.number,
            state = state,
            metrics = metrics,
            restSeconds = current.restSeconds,
            modifier = panel,
        )
        else -> {
            val blink by rememberInfiniteTransition(label = "free row").animateFloat(
                initialValue = 1f,
                targetValue = AppTheme.Skeleton.breatheOpacity,
                animationSpec = infiniteRepeatable(tween(FREE_BLINK_MILLIS), RepeatMode.Reverse),
                label = "free row blink",
            )
            FreeLapLine(state, metrics, panel.alpha(blink))
        }
    }
}
