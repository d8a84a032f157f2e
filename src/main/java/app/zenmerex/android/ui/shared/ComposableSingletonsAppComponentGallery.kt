package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.zenmerex.android.domain.IntensityBand

// Gallery group: the intensity band colour ramp, the fixed band colours and a caption.
internal val `lambda-1598378332`: @Composable (ColumnScope.() -> Unit) = @Composable {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        modifier = Modifier
    ) {
        // One swatch per band, in colourRamp order, filled through the band's token, so it follows
        // any change to bandFill.
        SwatchRow(
            items = IntensityBand.colourRamp.map { band ->
                rampLabel(band) to AppTheme.Palette.bandFill(band.token())
            },
        )
        // These colours sit outside the ramp, so each is listed by hand here.
        SwatchRow(
            items = listOf(
                "hatch" to AppTheme.Palette.bandHatch,
                "unplaced" to AppTheme.Palette.bandUnplaceable,
                "channel" to AppTheme.Palette.barChannel,
                "lit" to AppTheme.Palette.bandHighlight,
            ),
        )
        // The caption tells apart the two greys, which look alike.
        AppText(
            text = "Seconds per 500 m against your 5 km pace. The two greys are different sentences: " +
                "grey is an easy step, unplaced is a fixed watt with no best to measure it against.",
            color = AppTheme.Palette.textSecondary,
            style = AppTheme.Typography.caption2,
        )
    }
}
