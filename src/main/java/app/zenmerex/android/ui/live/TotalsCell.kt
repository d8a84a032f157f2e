package app.zenmerex.android.ui.live

import androidx.compose.ui.graphics.vector.ImageVector

/// One pre-rendered cell of the session totals.
internal data class TotalsCell(
    val id: Int,
    /// The cell's leading glyph, if it has one.
    val prefixGlyph: ImageVector? = null,
    val prefixText: String? = null,
    val value: String,
    val suffixText: String? = null,
    /// The trailing glyph, if it has one.
    val suffixGlyph: ImageVector? = null,
    val dimmed: Boolean = false,
    /// Whether the glyph is tinted as a warning.
    val glyphTintWarning: Boolean = false,
    val accessibility: String,
)
