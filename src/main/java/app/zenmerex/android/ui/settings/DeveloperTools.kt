package app.zenmerex.android.ui.settings

import androidx.compose.runtime.Composable

import app.zenmerex.android.ui.shared.NavigationChevron

/**
 * The trailing slot holds only a navigation chevron.
 */
@Composable
fun DeveloperToolsChevronContent() {
    NavigationChevron()
}
