package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.TriangleAlert
import com.composables.icons.lucide.Trophy

// Preview lambdas for the app component gallery,
// covering tags, a button ladder, a toggle, a card with a header, and a stat row.

private val tagRowPreview: @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppTag("Neutral")
        AppTag("You", kind = TagKind.Accent)
        AppTag("Synced", kind = TagKind.Success, icon = Lucide.Check)
        AppTag("Failed", kind = TagKind.Error, icon = Lucide.TriangleAlert)
    }
}

private val buttonLadderPreview: @Composable ColumnScope.() -> Unit = {
    ButtonLadderGallery()
}

// Always-on toggle with a no-op change handler, shown as the card header's trailing slot.
private val trailingTogglePreview: @Composable () -> Unit = {
    AppToggle(true, {})
}

/**
 * fillMaxWidth comes before .appCard(), so the card chrome spans the full width.
 */
private val cardWithHeaderPreview: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // The trailing slot takes a plain composable rather than a ColumnScope lambda, hence the
        // separately typed trailingTogglePreview.
        CardHeader(
            icon = Lucide.Trophy,
            title = "Card title",
            iconTint = AppTheme.Palette.accent,
            trailing = trailingTogglePreview,
        )
        AppText(
            text = "Standard card chrome via .appCard(); header via CardHeader(icon:title:trailing:).",
            color = AppTheme.Palette.textSecondary,
            style = AppTheme.Typography.subheadline,
        )
    }
}

/**
 * Vertical padding follows .appCard(0.dp) in the chain, so it is applied inside the card's bounds
 * rather than around them.
 */
private val statRowPreview: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .appCard(0.dp)
            .padding(vertical = AppTheme.Spacing.xs),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each of the four cells has weight 1f, so they split the row width equally, a quarter
        // each, whatever their label or value length.
        StatCell("ELAPSED", "12:34", modifier = Modifier.weight(1f))
        StatCell("PAUSED", "8:21", valueColor = AppTheme.Palette.textSecondary, labelColor = AppTheme.Palette.warning, modifier = Modifier.weight(1f))
        StatCell("AVG HR", "148", valueColor = AppTheme.Palette.heart, modifier = Modifier.weight(1f))
        // Values are passed as preformatted strings, so the grouping space in "2 450" comes from
        // the caller.
        StatCell("DIST m", "2 450", highlighted = true, modifier = Modifier.weight(1f))
    }
}
