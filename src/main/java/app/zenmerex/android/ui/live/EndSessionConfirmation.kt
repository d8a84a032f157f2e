/*
 * Holds the end-session dialog copy and shows it as an alert whose single destructive button runs
 * onEnd.
 */
package app.zenmerex.android.ui.live

import androidx.compose.runtime.Composable
import app.zenmerex.android.ui.shared.AlertButton
import app.zenmerex.android.ui.shared.AppAlert

/** End-session confirmation copy. */
object EndSessionConfirmation {
    const val TITLE = "End this session?"
    const val MESSAGE = "This finishes your current workout."
    /**
     * Label of the lone destructive button; tapping it runs onEnd.
     */
    const val ACTION = "End session"
}

/** The confirmation as a dialog; dismissing it runs [onCancel]. */
@Composable
fun EndSessionConfirmationDialog(onEnd: () -> Unit, onCancel: () -> Unit) = AppAlert(
    EndSessionConfirmation.TITLE, EndSessionConfirmation.MESSAGE,
    listOf(AlertButton(EndSessionConfirmation.ACTION, AlertButton.Role.Destructive, onEnd)), onCancel,
)
