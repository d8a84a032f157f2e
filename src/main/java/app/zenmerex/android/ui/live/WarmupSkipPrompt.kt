package app.zenmerex.android.ui.live

import androidx.compose.runtime.Composable
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.AlertButton
import app.zenmerex.android.ui.shared.AppAlert

/// The "you've already warmed up" prompt, offering to start a plan at its first interval
/// instead of its warm-up.
data class WarmupSkipPrompt(
    val template: WorkoutTemplate,
    val adjustment: EffortAdjustment,
    val rowedSeconds: Double,
    val warmupSeconds: Double,
) {
    /**
     * Rebuilt on every read. Both durations go through LiveFormat.hms, so the rowed and warm-up
     * times print in the same form.
     */
    val message: String
        get() = "You've rowed " + LiveFormat.hms(rowedSeconds) + " already, and " +
            template.title + " opens with " + LiveFormat.hms(warmupSeconds) +
            " of warm-up. Start at the first interval instead?"

    /**
     * The fixed title and the two choice labels shown with the message.
     */
    public companion object {
        const val SKIP = "Skip the warm-up"
        const val TITLE = "You've already warmed up"
        const val WARM_UP_ANYWAY = "Warm up anyway"
    }
}

/** [prompt] as a dialog; "Warm up anyway" is its cancel, so dismissing it warms up. */
@Composable
fun WarmupSkipPromptDialog(prompt: WarmupSkipPrompt, onSkip: () -> Unit, onWarmUp: () -> Unit) = AppAlert(
    WarmupSkipPrompt.TITLE, prompt.message,
    listOf(AlertButton(WarmupSkipPrompt.SKIP, action = onSkip), AlertButton(WarmupSkipPrompt.WARM_UP_ANYWAY, AlertButton.Role.Cancel, onWarmUp)),
)
