package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import app.zenmerex.android.domain.IntensityBand

/** The colour ramp table: chip + label for each band. */
private val colourRampRow: @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Chips follow colourRamp's iteration order, and an empty ramp leaves an empty row.
        IntensityBand.colourRamp.forEach { band ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Default chip size here, unlike the plan-sized chips in planChipRow.
                BandChip(band)
                AppText(rampLabel(band), style = AppTheme.Typography.caption2)
            }
        }
    }
}

/** Plan-sized chips for the orange, hatched and unplaceable bands. */
private val planChipRow: @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // These three bands are listed by hand rather than taken from colourRamp, so they appear
        // in exactly this order, left to right.
        listOf(IntensityBand.Orange, IntensityBand.Hatched, IntensityBand.Unplaceable).forEach { band ->
            BandChip(
                band,
                chipHeight = AppTheme.Control.planChipHeight,
                chipWidth = AppTheme.Control.planChipWidth,
            )
        }
    }
}
