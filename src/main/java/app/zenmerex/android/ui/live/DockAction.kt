package app.zenmerex.android.ui.live

/**
 * One action in the dock: a title and an id.
 */
data class DockAction(val title: String, val id: String)
