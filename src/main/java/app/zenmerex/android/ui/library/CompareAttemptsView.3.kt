package app.zenmerex.android.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import com.composables.icons.lucide.ChevronsUpDown
import com.composables.icons.lucide.Lucide

// A row with a coloured swatch, a section label, a flexible spacer, a date text and a chevron icon.
@Composable
private fun LabelLine(colour: Color, label: String, date: String) {
    // The minimum height stops the row from shrinking below compareHeadLabelRow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AppTheme.Control.compareHeadLabelRow),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(
                    width = AppTheme.Control.compareSwatchWidth,
                    height = AppTheme.Control.compareSwatchHeightSmall,
                )
                .background(colour, AppTheme.Shape.continuous(AppTheme.Bar.segmentRadius)),
        )
        SectionLabel(label)
        // The weighted spacer takes the leftover width, so the date and chevron sit at the
        // trailing edge. Its minimum width keeps a small gap before the date even when the label
        // is long.
        Spacer(Modifier.weight(1f).widthIn(min = AppTheme.Spacing.micro))
        // Single line with no soft wrap, so the date never wraps onto a second line.
        AppText(
            text = date,
            style = AppTheme.Typography.caption2,
            color = AppTheme.Palette.inkFaint,
            maxLines = 1,
            softWrap = false,
        )
        // Sized from the same caption2 style as the date, in bold, so the chevron matches the date
        // text.
        AppIcon(
            Lucide.ChevronsUpDown,
            null,
            color = AppTheme.Palette.inkFaint,
            size = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.Bold),
        )
    }
}
