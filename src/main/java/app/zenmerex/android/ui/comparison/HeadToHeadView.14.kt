package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import java.util.Locale

@Composable
private fun deltaColour(ahead: Boolean, tie: Boolean): Color = when {
    // A tie is checked first, so it takes the neutral colour even when ahead is true.
    tie -> AppTheme.Palette.textSecondary
    ahead -> AppTheme.Palette.success
    else -> AppTheme.Palette.error
}

// Lists both sides' figures; each delta is left minus right, "—" when either side is missing.
@Composable
private fun Figures(model: HeadToHeadModel) {
    val left = model.answer.a.piece
    val right = model.answer.b.piece
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FigureRow("", model.figure(left), model.figure(right), "Δ", isHeader = true)
        // Watts is never null here, so its delta is always a number; "%+d" forces a sign, e.g. 210
        // − 198 gives "+12" and a tie gives "+0".
        FigureRow("Watts", left.watts.toString(), right.watts.toString(),
            String.format(Locale.ROOT, "%+d", left.watts - right.watts))
        val ap = left.pace?.let { PaceMath.formatTenths(it) } ?: "—"
        val bp = right.pace?.let { PaceMath.formatTenths(it) } ?: "—"
        val dp = if (left.pace != null && right.pace != null) {
            // Locale.ROOT keeps the sign and the decimal point the same on every device, e.g.
            // "-1.7" rather than "-1,7".
            String.format(Locale.ROOT, "%+.1f", left.pace!! - right.pace!!)
        } else "—"
        FigureRow("/500", ap, bp, dp)
        val asp = left.spm?.toString() ?: "—"
        val bsp = right.spm?.toString() ?: "—"
        val dsp = if (left.spm != null && right.spm != null) {
            String.format(Locale.ROOT, "%+d", left.spm!! - right.spm!!)
        } else "—"
        FigureRow("spm", asp, bsp, dsp)
        // A missing heart rate shows as ▨ in its own column, while its delta still falls back to
        // "—".
        val ahr = left.hr?.toString() ?: "▨"
        val bhr = right.hr?.toString() ?: "▨"
        val dhr = if (left.hr != null && right.hr != null) {
            String.format(Locale.ROOT, "%+d", left.hr!! - right.hr!!)
        } else "—"
        FigureRow("♥", ahr, bhr, dhr)
        AppText(
            text = "Watts is calculated from distance and time on both sides, so the Δ is real.",
            modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.sm),
            style = AppTheme.Typography.caption2,
            color = AppTheme.Palette.textSecondary,
        )
    }
}
