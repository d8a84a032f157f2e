package app.zenmerex.android.ui.settings

/** The action a confirmation guards, run on confirm. */
data class PendingConfirm(
    val confirmation: SettingsConfirmation,
    val act: () -> Unit,
)
