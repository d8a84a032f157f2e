package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText

@Composable
private fun FigureRow(name: String, mine: String, theirs: String, delta: String, isHeader: Boolean = false) {
    val fontStyle = if (isHeader) AppTheme.Typography.caption2.copy(fontWeight = FontWeight.SemiBold) else AppTheme.Typography.footnote
    val color = if (isHeader) AppTheme.Palette.textSecondary else AppTheme.Palette.textPrimary
    Row(
        Modifier.fillMaxWidth().heightIn(min = if (isHeader) AppTheme.ControlHeight.sm else AppTheme.ControlHeight.tap),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppText(name, style = fontStyle, color = color)
        // Takes up the spare width, pushing the three figure columns to the right edge.
        Spacer(Modifier.weight(1f))
        // "tnum" selects tabular figures, so every digit has the same width and numbers line up
        // across rows; the fixed column width keeps header and data columns aligned.
        AppText(mine, Modifier.width(FIGURE_COL), style = fontStyle.copy(fontFeatureSettings = "tnum"), color = color, textAlign = TextAlign.End)
        AppText(theirs, Modifier.width(FIGURE_COL), style = fontStyle.copy(fontFeatureSettings = "tnum"), color = color, textAlign = TextAlign.End)
        // The delta keeps the secondary colour in data rows too.
        AppText(delta, Modifier.width(FIGURE_DELTA_COL), style = fontStyle.copy(fontFeatureSettings = "tnum"), color = AppTheme.Palette.textSecondary, textAlign = TextAlign.End)
    }
}

/**
 * Equal contexts collapse into one phrase: ("rowing", "rowing") gives "both rowing"; ("rowing",
 * "cycling") gives "rowing against cycling".
 */
fun headToHeadContexts(a: String, b: String): String =
    if (a == b) "both $a" else "$a against $b"
