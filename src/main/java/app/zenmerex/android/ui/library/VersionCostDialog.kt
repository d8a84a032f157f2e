package app.zenmerex.android.ui.library

import androidx.compose.runtime.Composable

import app.zenmerex.android.sync.VersionCost
import app.zenmerex.android.ui.clubs.ClubAlert

/** Alert offering to save as a new workout, save anyway, or cancel. */
@Composable
fun VersionCostDialog(cost: VersionCost, onSaveAsNew: () -> Unit, onVersion: () -> Unit, onCancel: () -> Unit) {
    // "Save anyway" is the confirm action and calls onVersion; "Save as a new workout" is the alternate.
    ClubAlert(
        title = cost.title,
        message = cost.body,
        confirmTitle = "Save anyway",
        onCancel = onCancel,
        onConfirm = onVersion,
        alternateTitle = "Save as a new workout",
        onAlternate = onSaveAsNew,
    )
}
