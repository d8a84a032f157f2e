package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.SessionTime
import app.zenmerex.android.sync.PieceSeries
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ButtonVariant

// MARK: - Per-piece rows

@Composable
private fun FailedRow(series: PieceSeries, onRetry: () -> Unit) {
    NoticeSlab {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
            AppText(
                "Couldn't reach Concept2",
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold)
            )
            // A piece without a start time still gets a readable sentence, reading "still in your
            // Logbook for this piece".
            val day = series.piece.startedAt?.let { SessionTime.date(it, series.piece.timezone) }
                ?: "this piece"
            AppText(
                "The stroke detail for $day is still in your Logbook. Nothing was lost — " +
                    "the figures below are what both pieces have.",
                color = AppTheme.Palette.textSecondary,
                style = AppTheme.Typography.caption
            )
            // Retrying is left entirely to the caller through onRetry.
            AppButton("Try again", onRetry, variant = ButtonVariant.Secondary)
        }
    }
}

@Composable
private fun NoticeSlab(content: @Composable () -> Unit) {
    // Modifier order matters here. The first padding sits outside the clip and tint as a margin,
    // and the last padding falls inside the tinted card to inset the content. Swapping them would
    // move the tint out to the full width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs)
            .clip(AppTheme.Shape.continuous(AppTheme.Radius.card))
            .background(AppTheme.Palette.warning.copy(alpha = AppTheme.Control.noticeWash))
            .padding(AppTheme.Spacing.md),
        contentAlignment = Alignment.TopStart
    ) { content() }
}
