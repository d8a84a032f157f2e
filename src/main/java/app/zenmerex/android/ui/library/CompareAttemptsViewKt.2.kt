package app.zenmerex.android.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.appRowHighlight

// Draws a single repetition row with its number, both values and the delta.
@Composable
private fun RepRow(i: Int, mine: Int?, theirs: Int?, widest: Double, picked: Boolean, onClick: () -> Unit) {
    // A delta exists only when both values are present and above zero, so a missing or zero rep
    // never shows a bogus gap. For example, 120 against 100 gives +20, while 120 against 0 gives
    // nothing.
    val delta = if (mine != null && theirs != null && mine > 0 && theirs > 0) mine - theirs else null
    // Tabular figures give every digit the same width, so values right-align cleanly down the
    // rows.
    val figure = AppTheme.Typography.callout.copy(fontFeatureSettings = "tnum")
    // The whole row is the tap target, so either repetition can be picked from anywhere along it.
    // appRowHighlight paints the selected rep as a resting wash behind the row's pressed feedback.
    Box(Modifier.fillMaxWidth().appRowHighlight(picked, AppTheme.Palette.ink)) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .appPress(AppPress.Row, onClick = onClick)
                .heightIn(min = AppTheme.Control.repRowHeight)
                .padding(horizontal = AppTheme.Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The index is zero-based, so index 0 is labelled "1".
            AppText("${i + 1}", color = AppTheme.Palette.inkFaint, style = AppTheme.Typography.footnote,
                modifier = Modifier.width(AppTheme.Control.repNumberColumn))
            // A missing value is formatted as 0.
            AppText(LiveFormat.metric(mine ?: 0), style = figure, color = AppTheme.Palette.ink,
                textAlign = TextAlign.End, maxLines = 1, softWrap = false,
                modifier = Modifier.width(AppTheme.Control.repValueColumn))
            AppText(LiveFormat.metric(theirs ?: 0), style = figure, color = AppTheme.Palette.inkMuted,
                textAlign = TextAlign.End, maxLines = 1, softWrap = false,
                modifier = Modifier.width(AppTheme.Control.repValueColumn))
            // The bar takes whatever width the fixed columns leave.
            DeltaBar(delta, widest, Modifier.weight(1f))
            // With no delta the text is empty but keeps its fixed width, so the columns still line
            // up with the other rows.
            AppText(delta?.let { signed(it) }.orEmpty(),
                style = AppTheme.Typography.callout.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum"),
                color = barColour(delta),
                textAlign = TextAlign.End, maxLines = 1, softWrap = false,
                modifier = Modifier.width(AppTheme.Control.repDeltaColumn))
        }
    }
}
