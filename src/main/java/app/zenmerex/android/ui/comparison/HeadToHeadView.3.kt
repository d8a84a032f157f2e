package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.SessionTime
import app.zenmerex.android.sync.PieceSeries
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import com.composables.icons.lucide.ChevronDown
import com.composables.icons.lucide.Lucide

/**
 * One side of the match-up: its label, the headline figure (tap to pick another rep) and the
 * session's date and context (tap to open the session).
 */
@Composable
private fun Head(
    model: HeadToHeadModel,
    label: String,
    series: PieceSeries,
    side: HeadToHeadSide,
    isFaster: Boolean,
    onPickSide: (HeadToHeadSide) -> Unit,
    onOpenSession: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val piece = series.piece
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
        AppText(
            label.uppercase(),
            style = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.Bold),
            color = AppTheme.Palette.textSecondary,
        )
        // Both taps have no ripple, since indication and interactionSource are null; Role.Button
        // and the description keep them announced to screen readers.
        Row(
            modifier = Modifier
                .clickable(interactionSource = null, indication = null, role = Role.Button) { onPickSide(side) }
                .semantics { contentDescription = "Choose another rep" },
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tabular figures ("tnum") give every digit the same width, so figures keep their size
            // when another rep is picked.
            AppText(
                model.figure(piece),
                style = AppTheme.Typography.title2.copy(
                    fontWeight = FontWeight.Bold,
                    fontFeatureSettings = "tnum",
                ),
            )
            // The chevron is decorative (no description); the row's description already names the
            // action.
            AppIcon(
                Lucide.ChevronDown, null,
                tint = AppTheme.Palette.textSecondary,
                style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        Row(
            modifier = Modifier
                .clickable(interactionSource = null, indication = null, role = Role.Button) { onOpenSession(piece.id) }
                .semantics { contentDescription = "Open this session in the log" },
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A session without a start time shows a dash instead of a date.
            val dateText = piece.startedAt?.let { SessionTime.dateTime(it, piece.timezone) } ?: "—"
            // Weight with fill = false lets the text give up width so the disc after it stays
            // visible, without stretching short text; it stays on one line and may scale to 0.7.
            AppText(
                "$dateText · ${piece.context}",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
                maxLines = 1,
                softWrap = false,
                minScaleFactor = 0.7f,
                modifier = Modifier.weight(1f, fill = false),
            )
            SessionDoorDisc()
        }
        PieceSwatch(isFaster = isFaster, missingStrokeData = !piece.hasStrokes)
    }
}
