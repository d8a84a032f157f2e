package app.zenmerex.android.ui.live

import androidx.compose.runtime.Composable
import app.zenmerex.android.ui.shared.AlertButton
import app.zenmerex.android.ui.shared.AppAlert

/** Drop-workout confirmation copy; the plan leaves, the finished laps stay. */
object DropWorkoutConfirmation {
    const val TITLE = "Drop workout?"
    /**
     * The workout plan is dropped, while the laps already finished stay in the history.
     */
    const val MESSAGE = "Session continues in free mode. Past laps stay in the history."
    const val ACTION = "Drop workout"
}

/** The confirmation as a dialog; dismissing it runs [onCancel]. */
@Composable
fun DropWorkoutConfirmationDialog(onDrop: () -> Unit, onCancel: () -> Unit) = AppAlert(
    DropWorkoutConfirmation.TITLE, DropWorkoutConfirmation.MESSAGE,
    listOf(AlertButton(DropWorkoutConfirmation.ACTION, AlertButton.Role.Destructive, onDrop)), onCancel,
)
