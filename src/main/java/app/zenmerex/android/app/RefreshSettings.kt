/*
 * Calls the settings model's refresh and returns its result unchanged.
 */
package app.zenmerex.android.app

internal fun refreshSettings(settings: SettingsTabModel) = settings.refresh()
