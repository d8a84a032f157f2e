package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText

/** Width of the leading marker column (dot / delta glyph) in each comparison row. */
private val READOUT_DOT_COLUMN = 12.dp

/** Diameter of the leading dot. */
private val READOUT_DOT = 6.dp

/**
 * One comparison readout row: a leading marker column — a dot when [dot] is non-null (success color
 * when true, primary text color when false, announced as [head]), the delta glyph `Δ` on delta rows,
 * or left empty otherwise — followed by equal-weighted value cells.
 */
@Composable
private fun ReadoutRow(
    dot: Boolean?,
    head: String?,
    cols: List<ReadoutColumn>,
    delta: Boolean = false,
    /**
     * Typography for the row's value cells. Defaults to [AppTheme.Typography.caption2], in which case
     * the cells are drawn in the secondary text color.
     */
    style: TextStyle? = null,
    cell: (ReadoutColumn) -> String,
) {
    val cellStyle = style ?: AppTheme.Typography.caption2
    // A caller-supplied style gets no explicit color, so it is not overridden by the secondary
    // text color.
    val valueColor = if (style == null) AppTheme.Palette.textSecondary else Color.Unspecified
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed-width marker column is kept even when empty, so value cells line up across
        // dot, delta and plain rows.
        Box(modifier = Modifier.width(READOUT_DOT_COLUMN), contentAlignment = Alignment.CenterStart) {
            // A non-null dot takes precedence over delta; with neither set, the column stays
            // blank.
            when {
                dot != null -> Box(
                    modifier = Modifier
                        .size(READOUT_DOT)
                        .clip(CircleShape)
                        .background(if (dot) AppTheme.Palette.success else AppTheme.Palette.textPrimary)
                        .semantics { if (head != null) contentDescription = head },
                )
                delta -> AppText(
                    text = "Δ",
                    style = AppTheme.Typography.caption2,
                    color = AppTheme.Palette.textSecondary,
                )
            }
        }
        // Delta rows always use the secondary color, even with a custom style. Each cell gets
        // weight 1, so the width after the marker column is split equally; an empty list leaves
        // only the marker.
        cols.forEach { col ->
            HeartOrText(
                text = cell(col),
                style = cellStyle,
                color = if (delta) AppTheme.Palette.textSecondary else valueColor,
                align = TextAlign.End,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
