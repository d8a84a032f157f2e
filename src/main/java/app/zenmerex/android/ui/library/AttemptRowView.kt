package app.zenmerex.android.ui.library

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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import app.zenmerex.android.domain.AttemptDelta
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.BandChip
import app.zenmerex.android.ui.shared.PBBadge
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.TagStyle
import app.zenmerex.android.ui.shared.appCard

/**
 * Shows one prior attempt: band chip + result + date + optional PB badge
 * + optional delta + optional interval completion chip + optional version
 * chip + token breakdown.
 *
 * [isReading] marks the attempt this detail is reading. When set the
 * row wears a "This session" tag and shows NO delta, because the session
 * is its own reading. Otherwise [delta] renders the ±metric beside the
 * result.
 */
@Composable
fun AttemptRowView(
    attempt: WorkoutAttempt,
    modifier: Modifier = Modifier,
    band: IntensityBand = IntensityBand.Unplaceable,
    isReading: Boolean = false,
    delta: AttemptDelta.Value? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth().appCard(AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BandChip(band)

            // Tabular figures keep digits the same width so results line up from row to row. On a
            // narrow row the text shrinks to 70% instead of wrapping.
            AppText(
                text = tableResultText(attempt),
                style = AppTheme.Typography.title3.copy(
                    fontWeight = FontWeight.Bold,
                    fontFeatureSettings = "tnum",
                ),
                maxLines = 1,
                softWrap = false,
                minScale = 0.7f,
            )

            // The weighted spacer takes all leftover width, so the date and every chip after it
            // sit at the trailing edge while the result keeps its natural width.
            Spacer(Modifier.weight(1f))

            AppText(
                text = attemptDate(attempt),
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
                maxLines = 1,
                softWrap = false,
            )

            if (attempt.isPb) {
                PBBadge()
            }

            // The session already on screen as today's orbs: it is its own
            // reading, so it wears the reading tag and carries no delta
            // (there is nothing to compare).
            if (isReading) {
                // The reading tag wins even when a delta is passed; the delta is dropped, not
                // shown alongside.
                AppTag("This session", kind = TagKind.Accent, style = TagStyle.Inline)
            } else if (delta != null) {
                AppText(
                    delta.text,
                    style = AppTheme.Typography.metricCaption.copy(
                        fontWeight = FontWeight.Bold,
                        fontFeatureSettings = "tnum",
                    ),
                    color = when (delta.better) {
                        // A null `better` means no direction applies, so the delta gets the
                        // neutral secondary colour.
                        true -> AppTheme.Palette.diffGood
                        false -> AppTheme.Palette.diffBad
                        null -> AppTheme.Palette.textSecondary
                    },
                )
            }

            // PB delta: shown only when a PB attempt carries one.
            if (attempt.isPb && attempt.pbDelta != null) {
                // Unlike the regular delta, this ignores isReading, so a reading PB row can show
                // both the tag and the PB delta.
                AppText(
                    attempt.pbDelta,
                    style = AppTheme.Typography.metricCaption.copy(
                        fontWeight = FontWeight.Bold,
                    ),
                    color = AppTheme.Palette.success,
                )
            }

            // Interval completion chip.
            // Only shown when the attempt stored completion < 1.
            attempt.completion?.takeIf { it < 1.0 }?.let { c ->
                AttemptChip("${CompletionDisplay.string(c)} done", dim = false)
            }

            // Version badge
            if (attempt.version.isNotEmpty()) {
                // An older version still shows its chip, only dimmed.
                AttemptChip(
                    attempt.version,
                    dim = attempt.isOlderVersion,
                )
            } else if (attempt.label == null) {
                // No version and no label: mark the row as an earlier
                // reading, so a no-band row is never an unexplained absence.
                AttemptChip("earlier", dim = true)
            }
        }

        // The line is dropped entirely when there are no tokens, and a long list is cut to one
        // line with an ellipsis.
        if (attempt.tokens.isNotEmpty()) {
            AttemptTokensText(
                tokens = attempt.tokens,
                style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun AttemptChip(text: String, dim: Boolean) {
    // Modifier order matters: clip comes before background so the fill takes the rounded shape,
    // and padding comes after background so the fill covers the insets. Alpha at the front dims
    // the whole chip, fill and text alike.
    AppText(
        text,
        modifier = Modifier
            .alpha(if (dim) 0.7f else 1f)
            .clip(AppTheme.Shape.continuous(AppTheme.Radius.inner))
            .background(AppTheme.Palette.cardInner)
            .padding(
                horizontal = AppTheme.Control.chipInsetH,
                vertical = AppTheme.Control.chipInsetV,
            ),
        style = AppTheme.Typography.metricCaption.copy(fontWeight = FontWeight.Medium),
        color = AppTheme.Palette.textSecondary,
        maxLines = 1,
        softWrap = false,
    )
}
