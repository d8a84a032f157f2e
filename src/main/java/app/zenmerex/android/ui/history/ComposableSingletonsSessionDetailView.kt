package app.zenmerex.android.ui.history

import androidx.compose.runtime.Composable

/**
 * Passing this one instance keeps the slot argument equal across recompositions.
 */
internal object ComposableSingletonsSessionDetailView {
    /** Content slot that draws nothing. */
    @JvmField
    val emptyContent: @Composable () -> Unit = {}
}
