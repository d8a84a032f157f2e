package app.zenmerex.android.ui.settings

// -- PM5 log copy/clear button callbacks, bound to SettingsActions -------------

internal fun copyPm5LogAction(actions: SettingsActions): () -> Unit = actions::copyPM5Log
