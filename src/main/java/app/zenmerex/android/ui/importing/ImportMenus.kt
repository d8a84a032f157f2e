/*
 * Defines two app-bar dropdown menus that offer an Import action, and the shared row they both
 * render. Each menu keeps a remembered open flag that its bar button sets to true; dismissing the
 * menu or picking a row sets it back to false, and a picked row then runs its callback. The
 * history menu also ties both its button and its expanded state to signedIn.
 */
package app.zenmerex.android.ui.importing

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.WorkoutActionRowLabel

import com.composables.icons.lucide.Download
import com.composables.icons.lucide.Ellipsis
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus

/** Add-a-workout '+' dropdown — New workout / Import. Owns its open/closed state. */
@Composable
fun WorkoutsAddMenu(onNewWorkout: () -> Unit, onImport: () -> Unit) {
    // remember keeps the flag across recompositions, so the menu stays open until dismissed or a
    // row is picked.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        AppBarButton(Lucide.Plus, "Add a workout", onClick = { open = true })
        AppDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The flag is cleared before the callback runs, so the menu closes whatever the
            // callback then does.
            MenuItem("New workout", Lucide.Plus) { open = false; onNewWorkout() }
            MenuItem("Import", Lucide.Download) { open = false; onImport() }
        }
    }
}

/** Workout-history '⋯' overflow — Import. Enabled only when signed in.
 *  Owns its open/closed state. */
@Composable
fun HistoryMoreMenu(signedIn: Boolean, onImport: () -> Unit) {
    // signedIn does not reset this flag, so if it drops to false while open, expanded goes false
    // but open stays true until a dismiss or pick.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        AppBarButton(Lucide.Ellipsis, "More", onClick = { open = true }, enabled = signedIn)
        // Never render an open menu while signed out.
        AppDropdownMenu(expanded = open && signedIn, onDismissRequest = { open = false }) {
            MenuItem("Import", Lucide.Download) { open = false; onImport() }
        }
    }
}

/** One pressable dropdown row: icon + title, padded horizontally. */
@Composable
private fun MenuItem(title: String, icon: ImageVector, onClick: () -> Unit) {
    WorkoutActionRowLabel(
        title = title,
        icon = icon,
        modifier = Modifier
            .appPress(AppPress.Row, onClick = onClick)
            .padding(horizontal = AppTheme.Spacing.md),
    )
}
