package app.zenmerex.android.ui.live

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.zenmerex.android.ui.shared.StatusBanner
import app.zenmerex.android.ui.shared.StatusTone

import com.composables.icons.lucide.CircleCheck
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pause

/**
 * The session's status above the lap table: the workout loading onto the PM5, the erg ready for
 * the first stroke, or a pause the session took by itself. Nothing otherwise.
 */
@Composable
fun LiveStatusBanner(state: LiveSessionState, modifier: Modifier = Modifier) {
    // Loading outranks the others: the erg is not ready until the program is on it.
    when {
        state.isProgrammingPM5 -> StatusBanner(StatusTone.Working, "Loading workout onto the erg…", modifier)
        state.isAwaitingFirstStroke -> StatusBanner(StatusTone.Ready, "Ready — pull to begin", modifier, icon = Lucide.CircleCheck)
        state.isPaused && state.autoPaused ->
            StatusBanner(StatusTone.Working, "Paused — pull to resume", modifier, icon = Lucide.Pause, iconFilled = true)
    }
}
