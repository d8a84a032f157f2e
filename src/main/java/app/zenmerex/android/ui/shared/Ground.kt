package app.zenmerex.android.ui.shared

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Sizing constants and the ambient colour washes of the background
 * ("ground").
 */
object Ground {
    /** The design artboard width the wash sizes were specified at. */
    const val ARTBOARD_WIDTH = 390f

    /** One ambient colour wash: an ellipse of [width] by [height] at ([cx], [cy]). */
    data class Wash(
        val color: Color,
        val alpha: Float,
        val width: Dp,
        val height: Dp,
        val cx: Float,
        val cy: Float,
        val extent: Float,
    )

    /**
     * The dp sizes were specified against ARTBOARD_WIDTH: a 560 dp wash spans about 1.44 artboard
     * widths. cx and cy run past 0 and 1 (-0.12, 1.04).
     */
    val washes = listOf(
        Wash(Color(0xFFB07CFF), 0.17f, 560.dp, 360.dp, cx = 0.88f, cy = -0.06f, extent = 0.62f),
        Wash(Color(0xFF22D3EE), 0.08f, 460.dp, 340.dp, cx = -0.12f, cy = 0.38f, extent = 0.6f),
        Wash(Color(0xFFB07CFF), 0.08f, 520.dp, 380.dp, cx = 0.7f, cy = 1.04f, extent = 0.6f),
    )

    const val LANDSCAPE_STRENGTH = 0.9f

    const val SCREEN_SPREAD = 1.3f

    const val SCREEN_STRENGTH = 1.25f
}
