package app.zenmerex.android.ui.shared

import androidx.compose.ui.Modifier

/**
 * Scope adaptiv pentru layout-vertical: slotul nu mai are suprafață în plus pe axa curentă.
 */
internal object ColumnAdaptiveScope : AdaptiveStackScope {
    /**
     * Returns the modifier unchanged: weight and fill are ignored when stacked vertically.
     */
    override fun Modifier.flexible(weight: Float, fill: Boolean): Modifier = this
}
