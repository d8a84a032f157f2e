package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState

/** Bumps the refresh counter by one. */
private suspend fun bumpRefreshCount(refreshes: MutableState<Int>) {
    // Compose state, so readers of the counter recompose after each bump.
    refreshes.value += 1
}
