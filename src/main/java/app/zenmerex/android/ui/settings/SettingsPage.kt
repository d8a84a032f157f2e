package app.zenmerex.android.ui.settings

/** The two settings pages. */
enum class SettingsPage { You, Settings }
