package app.zenmerex.android.ui.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.PowerProfileFormat
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// One row of the strengths list: the strength's duration, a bar drawn left or
// right of a centre line for its share against the line, and its percentage.
@Composable
private fun StrengthBar(s: PowerProfile.Strength, onClick: () -> Unit) {
    // Direction and colour follow the rounded percentage, so a fraction just below zero, such as
    // -0.004, rounds to 0 and draws to the right in the primary colour.
    val pct = Rounding.halfAwayFromZeroToInt(s.fraction * 100)
    val grid = AppTheme.Palette.hairlineWash
    val fill = if (pct >= 0) AppTheme.Palette.textPrimary else AppTheme.Palette.inkFaint
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs)
            .semantics {
                contentDescription = "${PowerProfileFormat.duration(s.seconds)}, $pct percent against the line"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        AppText(
            PowerProfileFormat.duration(s.seconds),
            modifier = Modifier.width(58.dp),
            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            color = AppTheme.Palette.textPrimary,
        )
        Canvas(Modifier.weight(1f).height(22.dp)) {
            // Example: a 300px canvas gives mid 150, and a fraction of -0.05 gives len 75, so the
            // bar spans 75 to 150.
            val mid = size.width / 2
            // The bar fills half the width at 10% against the line and never shrinks below 2dp.
            val len = max(2.dp.toPx(), min(abs(s.fraction) / 0.1, 1.0).toFloat() * mid)
            drawLine(grid, Offset(mid, 0f), Offset(mid, size.height), strokeWidth = 1.dp.toPx())
            val barH = 10.dp.toPx()
            // Negative bars end at the centre line and positive bars start there. With the 2dp
            // minimum, a zero still shows a sliver to the right.
            val left = if (pct >= 0) mid else mid - len
            drawRoundRect(
                fill,
                topLeft = Offset(left, (size.height - barH) / 2),
                size = Size(len, barH),
                cornerRadius = CornerRadius(barH / 2, barH / 2),
            )
        }
        AppText(
            PowerProfileFormat.percent(s.fraction),
            modifier = Modifier.width(52.dp),
            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
            color = AppTheme.Palette.textPrimary,
            textAlign = TextAlign.End,
        )
    }
}
