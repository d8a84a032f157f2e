package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier

/**
 * Row-backed [AdaptiveStackScope]: maps `flexible(...)` onto the Row's `.weight(...)`.
 */
internal class RowAdaptiveScope(private val row: RowScope) : AdaptiveStackScope {
    /**
     * `weight` is a member extension of RowScope, so it only resolves inside `with(row)`.
     */
    override fun Modifier.flexible(weight: Float, fill: Boolean): Modifier =
        with(row) { weight(weight, fill) }
}
