package app.zenmerex.android.ui.clubs

/**
 * Where a club-link copy is. Each state carries the label the control shows
 * for it.
 */
enum class LinkState(val label: String) {
    /**
     * Failed has its own label rather than reverting to Idle's "Copy link".
     */
    Idle("Copy link"), Copying("Copying…"), Copied("Link copied"), Failed("Couldn’t get the link"),
}
