package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText

// Lays out the readout for one scrub position.
@Composable
private fun ScrubReadout(model: HeadToHeadModel, i: Int) {
    val answer = model.answer
    // i must be a valid index into answer.x, or this throws.
    val posX = answer.x[i]
    // Only the axis value "distance" shows rounded metres; every other axis is formatted as a
    // time.
    val marker = if (answer.axis == "distance") {
        "${app.zenmerex.android.domain.Rounding.halfAwayFromZeroToInt(posX)} m"
    } else {
        LiveFormat.hms(posX)
    }
    val lead = model.lead(i)
    val cols = model.readoutColumns(i)
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(AppTheme.Shape.continuous(AppTheme.Radius.card))
            .background(AppTheme.Palette.cardInner)
            .padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        // Position header with the current lead.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Tabular figures keep digit widths fixed, so the header does not jitter while
            // scrubbing.
            AppText(marker, style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"))
            Spacer(Modifier.weight(1f))
            // A null lead shows no lead text at all.
            lead?.let { (text, won) ->
                val color = if (won) AppTheme.Palette.success else AppTheme.Palette.textSecondary
                AppText(text, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold), color = color)
            }
        }
        val mono = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum")
        // Readout table: column names, this piece, against, and the delta row.
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
            ReadoutRow(null, null, cols) { it.name }
            // Both crown flags are false when crown is neither "a" nor "b".
            ReadoutRow(answer.crown == "a", "This piece", cols, style = mono.copy(fontWeight = FontWeight.SemiBold)) { c -> c.mine }
            ReadoutRow(answer.crown == "b", "Against", cols, style = mono) { c -> c.theirs }
            // The header and delta rows pass null for both the flag and the label.
            ReadoutRow(null, null, cols, delta = true, style = mono) { c -> c.delta }
        }
    }
}
