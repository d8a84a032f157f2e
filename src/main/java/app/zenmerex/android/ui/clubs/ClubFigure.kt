/*
 * Carries the text and optional colour for one displayed club figure.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.ui.graphics.Color

data class ClubFigure(
    val value: String,
    val label: String,
    val tail: String? = null,
    val phrase: Boolean = false,
    val ink: Color? = null,
)
