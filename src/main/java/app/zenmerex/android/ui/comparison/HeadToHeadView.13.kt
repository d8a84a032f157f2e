package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import java.util.Locale
import kotlin.math.abs

/** Our value above theirs, the latter in secondary ink; a missing value shows as a dash. */
@Composable
private fun Stacked(mine: String?, theirs: String?, style: TextStyle) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
        AppText(mine ?: "—", style = style, singleLine = true, minimumScaleFactor = 0.6f)
        AppText(
            theirs ?: "—",
            color = AppTheme.Palette.textSecondary,
            style = AppTheme.Typography.caption2.copy(fontFeatureSettings = "tnum"),
            singleLine = true,
            minimumScaleFactor = 0.6f,
        )
    }
}

/** The primary delta as a signed number, A minus B. */
@Composable
private fun PrimaryDelta(model: HeadToHeadModel, aPace: Double?, bPace: Double?, aW: Int?, bW: Int?, style: TextStyle) {
    if (model.primary == HeadToHeadPrimary.Pace) {
        if (aPace == null || bPace == null) {
            AppText("—", color = AppTheme.Palette.textSecondary, style = style)
        } else {
            val d = aPace - bPace
            // A lower pace is better, so A wins here when its delta is negative. For example,
            // 118.9 − 120.4 shows "-1.5" as a win.
            AppText(String.format(Locale.ROOT, "%+.1f", d), color = deltaColour(aPace < bPace, aPace == bPace),
                style = style, singleLine = true, minimumScaleFactor = 0.6f)
        }
    } else {
        if (aW == null || bW == null) {
            AppText("—", color = AppTheme.Palette.textSecondary, style = style)
        } else {
            val d = aW - bW
            // Higher watts win, so a positive delta is A's win.
            AppText(String.format(Locale.ROOT, "%+d", d), color = deltaColour(d > 0, d == 0),
                style = style, singleLine = true, minimumScaleFactor = 0.6f)
        }
    }
}

/**
 * The total cell: reference A's figure with its signed gap to B beneath.
 */
@Composable
private fun TotalCell(a: Double?, b: Double?, byDistance: Boolean, style: TextStyle) {
    // By distance, the further figure wins; otherwise the lower time wins. A missing figure on
    // either side is never a win.
    val aWins = if (a != null && b != null) (if (byDistance) a > b else a < b) else false
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
        AppText(
            when {
                a == null -> "—"
                byDistance -> Rounding.halfAwayFromZeroToInt(a).toString()
                else -> LiveFormat.hms(a) ?: "—"
            },
            style = style, singleLine = true, minimumScaleFactor = 0.6f,
        )
        // The gap is left out entirely unless both figures exist.
        if (a != null && b != null) {
            val d = a - b
            // A tie is any gap that rounds to zero at the shown precision, so the colour matches
            // the text. By distance, 0.4 shows as "+0"; by time, 0.04 shows as "+0.0".
            val tie = if (byDistance) abs(d) < 0.5 else abs(d) < 0.05
            AppText(
                if (byDistance) String.format(Locale.ROOT, "%+d", Rounding.halfAwayFromZeroToInt(d))
                else String.format(Locale.ROOT, "%+.1f", d),
                color = deltaColour(aWins, tie),
                style = AppTheme.Typography.caption2.copy(fontFeatureSettings = "tnum"),
                singleLine = true, minimumScaleFactor = 0.6f,
            )
        }
    }
}
