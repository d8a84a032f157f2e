/*
 * Binds the settings actions' clearPM5Log method as a zero-argument callback.
 */
package app.zenmerex.android.ui.settings

internal fun clearPm5LogAction(actions: SettingsActions): () -> Unit = actions::clearPM5Log
