package app.zenmerex.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.SessionTime
import app.zenmerex.android.domain.SessionTitle
import app.zenmerex.android.domain.Split
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.PBBadge
import com.composables.icons.lucide.BadgeCheck
import com.composables.icons.lucide.Info
import com.composables.icons.lucide.Lucide

// Summary header of the session detail screen: title, personal-best badge, ergometer type,
// date, completion and club note, followed by the figures.
@Composable private fun SummaryHeader(detail: SessionDetail, splits: List<Split>) {
    val s = detail.session
    val parts = SessionTitle.parts(detail.runs, detail.templateTitle)
    Column(Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md)
        .padding(top = AppTheme.Spacing.sm, bottom = AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md)) {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight)) {
            AdaptiveStack(horizontalSpacing = AppTheme.Spacing.xs) {
                AppText(parts.name, style = AppTheme.Typography.title2.copy(fontWeight = FontWeight.ExtraBold))
                if (detail.isPB()) PBBadge("Personal best")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus), verticalAlignment = Alignment.Top) {
                // With no resolved erg type, both the label and its "·" separator are skipped, so
                // the line never starts with a dangling dot.
                s.resolvedErgType?.let {
                    // Every text in this row aligns by baseline, so the type, date and completion
                    // sit on one text line.
                    AppText(it.label, Modifier.alignByBaseline(), AppTheme.Typography.footnote, AppTheme.Palette.inkMuted)
                    AppText("·", Modifier.alignByBaseline(), AppTheme.Typography.footnote, AppTheme.Palette.inkMuted)
                }
                AppText(SessionTime.dateTime(s.startedAt, s.timeZoneIdentifier), Modifier.alignByBaseline(), AppTheme.Typography.footnote, AppTheme.Palette.inkMuted)
                // The completion text is left out when there is none.
                parts.completion?.let {
                    AppText(it, Modifier.alignByBaseline(), AppTheme.Typography.footnote, AppTheme.Palette.work)
                }
            }
        }
        // A null clubCounted is treated like false, so the note shows in the secondary colour with
        // the info icon; only an explicit true gets the success colour and the filled badge icon.
        s.clubNote?.let { note ->
            val counted = s.clubCounted == true
            val color = if (counted) AppTheme.Palette.success else AppTheme.Palette.textSecondary
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus), verticalAlignment = Alignment.Top) {
                // The icon has no content description because the note text beside it carries the
                // meaning.
                AppIcon(if (counted) Lucide.BadgeCheck else Lucide.Info, null,
                    color = color, style = AppTheme.Typography.caption, filled = counted)
                AppText(note, style = AppTheme.Typography.caption, color = color)
            }
        }
        Figures(s, splits)
    }
}
