package app.zenmerex.android.ui.live

/** End-session confirmation copy. */
object EndSessionConfirmation {
    const val TITLE = "End this session?"
    const val MESSAGE = "This finishes your current workout."
    /**
     * The button label uses the same verb as the title.
     */
    const val ACTION = "End session"
}
