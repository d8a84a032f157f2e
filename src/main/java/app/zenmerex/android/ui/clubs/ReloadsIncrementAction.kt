package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState

/**
 * Bumps the reload counter by one.
 */
internal class ReloadsIncrementAction(
    private val reloads: MutableState<Int>,
) {
    suspend operator fun invoke() {
        val seen = reloads.value
        // Each call stores the value read just before plus one, so 3 becomes 4.
        reloads.value = seen + 1
    }
}
