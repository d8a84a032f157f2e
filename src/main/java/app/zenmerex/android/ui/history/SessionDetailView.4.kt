package app.zenmerex.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.SegmentFacts
import app.zenmerex.android.domain.SessionSegment
import app.zenmerex.android.domain.displayTitle
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.trimLineLeading

// One ledger line for a session segment: its title, its figures, and its timing.
@Composable
private fun LedgerRow(
    seg: SessionSegment,
    f: SegmentFacts,
    standing: AnnotatedString?,
    modifier: Modifier,
) {
    val caption = AppTheme.Typography.caption
    val dim = AppTheme.Palette.inkFaint
    val heart = AppTheme.Palette.heart

    // Distance · completion · pace · watts · heart · spm, dot-separated.
    // Completion shows only for unfinished workouts; watts and spm only outside workouts.
    val figures = buildAnnotatedString {
        val parts = buildList {
            // A segment with zero metres shows no distance rather than a zero.
            if (f.metres > 0) add(AnnotatedString(DistanceDisplay.string(f.metres)))
            // Completion of 0.995 or more counts as finished and is hidden; 0.994 still shows.
            seg.completion?.let { c ->
                if (seg.isWorkout && c < 0.995) add(AnnotatedString("${CompletionDisplay.string(c)} done"))
            }
            f.pace?.let { add(AnnotatedString(PaceMath.formatTenths(it))) }
            if (!seg.isWorkout) f.watts?.let { add(AnnotatedString(PowerDisplay.string(it))) }
            f.hr?.let {
                add(buildAnnotatedString {
                    withStyle(SpanStyle(color = heart)) { append("$it ♥") }
                })
            }
            if (!seg.isWorkout) f.spm?.let { add(AnnotatedString("$it spm")) }
        }
        // Dots go only between parts, so there is no leading or trailing separator; with no parts
        // the result is empty.
        parts.forEachIndexed { i, p -> if (i > 0) append(" · "); append(p) }
    }

    // Both columns align by baseline, so the title and the time row share a first baseline
    // whatever their font sizes.
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Left: name, then the figures on a single line that shrinks to fit.
        Column(
            Modifier.weight(1f).alignByBaseline(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        ) {
            AppText(
                seg.displayTitle,
                typography = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                softWrap = false,
            )
            // Skipped when nothing was added, so an empty caption line takes no space under the
            // title.
            if (figures.isNotEmpty()) {
                // Shrinks in steps down to 80% of the caption size before clipping, so a 12sp
                // caption goes no smaller than 9.6sp.
                BasicText(
                    figures,
                    modifier = Modifier.trimLineLeading(caption),
                    style = caption.copy(color = dim),
                    softWrap = false,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = caption.fontSize * 0.8f,
                        maxFontSize = caption.fontSize,
                    ),
                )
            }
        }
        // Right: time, then power (or "free"), the standing beneath.
        Column(
            Modifier.alignByBaseline(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
            horizontalAlignment = Alignment.End,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Tabular figures keep digits the same width, so times line up across rows.
                AppText(
                    LiveFormat.hms(f.seconds),
                    modifier = Modifier.alignByBaseline(),
                    typography = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum"),
                    color = AppTheme.Palette.inkMuted,
                    maxLines = 1,
                    softWrap = false,
                )
                // "free" is drawn only when the let block yields null. That happens when smart is
                // null, so the let block's value must never be null itself.
                f.smart?.let {
                    AppText(
                        PowerDisplay.string(it),
                        modifier = Modifier.alignByBaseline(),
                        typography = AppTheme.Typography.subheadline.copy(
                            fontWeight = FontWeight.Bold,
                            fontFeatureSettings = "tnum",
                        ),
                        maxLines = 1,
                        softWrap = false,
                    )
                } ?: AppText(
                    "free",
                    modifier = Modifier.alignByBaseline(),
                    typography = AppTheme.Typography.footnote,
                    color = dim,
                    maxLines = 1,
                    softWrap = false,
                )
            }
            // The standing line is omitted entirely when null, leaving only the time row.
            standing?.let {
                BasicText(
                    it,
                    modifier = Modifier.trimLineLeading(caption),
                    style = caption,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}
