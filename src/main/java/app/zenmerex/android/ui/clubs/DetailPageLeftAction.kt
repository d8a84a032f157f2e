package app.zenmerex.android.ui.clubs

/**
 * Notifies that the detail page has been left.
 */
internal class DetailPageLeftAction(
    private val onLeft: () -> Unit,
) {
    /**
     * Calls onLeft once per invocation on the caller's coroutine; this body itself never suspends.
     */
    suspend operator fun invoke() {
        onLeft()
    }
}
