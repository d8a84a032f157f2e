package app.zenmerex.android.ui.settings

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

// Animates the ConnectionGuideView scroll to the measured top offset.
internal suspend fun scrollToTopObserver(scope: CoroutineScope, scroll: ScrollState, top: Int) {
    // Suspends until the scroll animation finishes; top is a pixel offset.
    scroll.animateScrollTo(top)
}
