package app.zenmerex.android.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppTheme

// Draws the header row of the comparison table, with the rep label, the mine and
// theirs column titles and the delta column title.
@Composable
private fun RepHeaderRow(
    mineName: String,
    theirsName: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md)
            .height(AppTheme.Control.repHeaderHeight),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.width(AppTheme.Control.repNumberColumn), contentAlignment = Alignment.TopStart) {
            SectionLabel("Rep")
        }
        // End-aligned so the name sits against the right edge of its fixed-width column.
        Box(modifier = Modifier.width(AppTheme.Control.repValueColumn), contentAlignment = Alignment.CenterEnd) {
            SectionLabel(mineName)
        }
        Box(modifier = Modifier.width(AppTheme.Control.repValueColumn), contentAlignment = Alignment.CenterEnd) {
            SectionLabel(theirsName)
        }
        // weight(1f) gives the Δ title whatever width is left after the fixed columns and the
        // trailing spacer, so it stays centred in that leftover space.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            SectionLabel("Δ")
        }
        // Reserves repDeltaColumn width at the row's end. spacedBy also puts an xs gap before it.
        Spacer(Modifier.width(AppTheme.Control.repDeltaColumn))
    }
}
