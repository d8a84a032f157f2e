package app.zenmerex.android.ui.library

import androidx.compose.runtime.Composable

import app.zenmerex.android.sync.VersionCost
import app.zenmerex.android.ui.clubs.ClubAlert

/** Alert offering to save as a new workout, save anyway, or cancel. */
@Composable
fun VersionCostDialog(cost: VersionCost, onSaveAsNew: () -> Unit, onVersion: () -> Unit, onCancel: () -> Unit) {
    // "Save anyway" is the confirm action and calls onVersion; Cancel sits in the secondary slot.
    ClubAlert(
        title = cost.title,
        message = cost.body,
        primaryLabel = "Save as a new workout",
        onPrimary = onSaveAsNew,
        secondaryLabel = "Cancel",
        onSecondary = onCancel,
        confirmLabel = "Save anyway",
        onConfirm = onVersion,
    )
}
