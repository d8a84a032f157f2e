package app.zenmerex.android.ui.shared

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin

/**
 * One vector path with the stroke cap and join it carries, and whether its bounds are enclosed
 * by another path of the same glyph ([knockout]).
 */
class GlyphPath(
    val path: Path,
    val cap: StrokeCap,
    val join: StrokeJoin,
    val knockout: Boolean = false,
)
