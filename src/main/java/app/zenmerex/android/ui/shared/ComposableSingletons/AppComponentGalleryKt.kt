package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

// Label sample — the two caps label styles inside an app card, each row
// pairing the label with a short note on where it is used.
internal val labelsCardSample: @Composable ((ColumnScope.() -> Unit)) = {
    Column(modifier = Modifier.fillMaxWidth().appCard(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs), horizontalAlignment = Alignment.Start, content = { ->
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, content = { ->
            CapLabel("DATA LABEL · 0.5")
            Spacer(Modifier.weight(1.0f))
            AppText("CapLabel — next to values", style = AppTheme.Typography.caption2, color = AppTheme.Palette.labelTertiary)
        })
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, content = { ->
            CapsLabel("SECTION HEADER · 1.2")
            Spacer(Modifier.weight(1.0f))
            AppText(".appCapsLabel() — above blocks", style = AppTheme.Typography.caption2, color = AppTheme.Palette.labelTertiary)
        })
    })
}

// SectionBand sample — a clipped card holding two bands, one with a trailing
// fact and one without, each followed by a padded line of body text.
internal val sectionBandsSample: @Composable ((ColumnScope.() -> Unit)) = {
    Column(modifier = Modifier.fillMaxWidth().clip(AppTheme.Shape.continuous(AppTheme.Radius.card)).background(AppTheme.Palette.card), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = { ->
        SectionBand("The plan", "8 intervals")
        AppText("Rows of the section it opens.", Modifier.padding(AppTheme.Spacing.md), AppTheme.Typography.subheadline)
        SectionBand("Actions")
        AppText("No trailing fact — the band carries its title alone.", Modifier.padding(AppTheme.Spacing.md), AppTheme.Typography.subheadline)
    })
}
