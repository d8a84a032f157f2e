/*
 * Receiver scope for AdaptiveStack content, whose flexible modifier the row or column scope chosen
 * there implements.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.ui.Modifier

interface AdaptiveStackScope {
    fun Modifier.flexible(weight: Float = 1f, fill: Boolean = true): Modifier
}
