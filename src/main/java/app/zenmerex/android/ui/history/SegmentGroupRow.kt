/*
 * Draws one history row for a session segment: an icon, the title, an optional completion note and
 * a trailing run of figures. The Row paints a faint wash behind itself and, optionally, a hairline
 * across its top edge. Both are widened by the bleed on each side so they reach past the parent's
 * horizontal padding. The figure text comes from figures, which chooses workout averages or
 * free-session totals by segment.isWorkout. The children share one alignment line: text aligns by
 * first baseline, and the icon aligns by its bottom edge.
 */
package app.zenmerex.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.SegmentFacts
import app.zenmerex.android.domain.SessionSegment
import app.zenmerex.android.domain.displayTitle
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.trimLineLeading

import com.composables.icons.lucide.Infinity
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Timer

/**
 * This is the alpha applied to textPrimary for the default wash, so the band stays a light tint.
 */
private val GROUP_WASH = 0.04f

@Composable
fun SegmentGroupRow(
    segment: SessionSegment,
    facts: SegmentFacts,
    modifier: Modifier = Modifier,
    bleed: Dp = AppTheme.Spacing.md,
    ink: Color = AppTheme.Palette.ink,
    mutedInk: Color = AppTheme.Palette.inkFaint,
    wash: Color = AppTheme.Palette.textPrimary.copy(alpha = GROUP_WASH),
    rule: Color = AppTheme.Palette.cardInner,
    showsRule: Boolean = true,
    showsFreeFigures: Boolean = true,
) {
    val muted = mutedInk
    val labelStyle = AppTheme.Typography.caption
    Row(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // The wash starts bleedPx left of the row and is 2 * bleedPx wider, so it extends
                // bleed past each side. drawBehind comes before padding in the chain, so the wash
                // also covers the vertical padding.
                val bleedPx = bleed.toPx()
                drawRect(
                    color = wash,
                    topLeft = Offset(-bleedPx, 0f),
                    size = Size(size.width + 2 * bleedPx, size.height),
                )
            }
            .drawWithContent {
                // Content is drawn first so the hairline is painted over any child that reaches y
                // = 0. The hairline covers the same widened span as the wash.
                drawContent()
                if (showsRule) {
                    val bleedPx = bleed.toPx()
                    drawRect(
                        color = rule,
                        topLeft = Offset(-bleedPx, 0f),
                        size = Size(size.width + 2 * bleedPx, AppTheme.Spacing.hairline.toPx()),
                    )
                }
            }
            .padding(vertical = AppTheme.Spacing.xsPlus),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus),
        verticalAlignment = Alignment.Top,
    ) {
        // Workouts get a Timer icon in ink, and free segments get Infinity in muted. alignBy with
        // measuredHeight puts the icon's bottom edge on the same line as the text baselines.
        AppIcon(
            if (segment.isWorkout) Lucide.Timer else Lucide.Infinity,
            null,
            Modifier.alignBy { it.measuredHeight },
            if (segment.isWorkout) ink else muted,
            AppTheme.Typography.footnote,
            segment.isWorkout,
        )
        AppText(
            segment.displayTitle,
            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            color = ink,
            maxLines = 1,
            softWrap = false,
            modifier = Modifier.alignByBaseline(),
        )
        // A null completion shows nothing, and so does any value of 0.999 or more. For example,
        // 0.9995 counts as complete, while 0.5 is shown as "· " followed by the formatted value.
        segment.completion?.let { c ->
            if (c < 0.999) {
                AppText(
                    "· ${CompletionDisplay.string(c)}",
                    style = labelStyle,
                    color = muted,
                    maxLines = 1,
                    softWrap = false,
                    modifier = Modifier.alignByBaseline(),
                )
            }
        }
        // Push the figures to the trailing edge; they step their font size
        // down so they stay on a single line.
        Spacer(
            Modifier.weight(1f)
                .widthIn(min = AppTheme.Spacing.xs),
        )
        // Figures always appear for workouts, but for free segments only when showsFreeFigures is
        // true. Auto size steps down by 0.25sp from the caption size to 70% of it, so a 12sp
        // caption can shrink to 8.4sp before the single line clips.
        if (segment.isWorkout || showsFreeFigures) {
            BasicText(
                text = figures(segment, facts, ink),
                style = labelStyle.copy(color = muted),
                autoSize = TextAutoSize.StepBased(
                    minFontSize = labelStyle.fontSize * 0.7f,
                    maxFontSize = labelStyle.fontSize,
                    stepSize = 0.25.sp,
                ),
                softWrap = false,
                maxLines = 1,
                modifier = Modifier
                    .alignByBaseline()
                    .trimLineLeading(labelStyle),
            )
        }
    }
}

/**
 * For a workout, this collects the smart power and the pace. Each value is semibold ink, and the
 * pace is followed by " /500m" in the base muted style. The values then follow "Smart avg: ",
 * separated by ", ". For a free segment, the elapsed time always comes first, then pace and watts
 * when present, all joined by " · ". For example, time plus watts gives "<hms> · <power>".
 */
private fun figures(
    segment: SessionSegment,
    facts: SegmentFacts,
    ink: Color,
): AnnotatedString = buildAnnotatedString {
    if (segment.isWorkout) {
        val values = buildList {
            facts.smart?.let { smart ->
                add(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = ink, fontWeight = FontWeight.SemiBold)) {
                            append(PowerDisplay.string(smart))
                        }
                    },
                )
            }
            facts.pace?.let { pace ->
                add(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = ink, fontWeight = FontWeight.SemiBold)) {
                            append(PaceMath.formatTenths(pace))
                        }
                        append(" /500m")
                    },
                )
            }
        }
        // With neither smart nor pace present, the lambda returns before any append, so the result
        // is an empty string and the BasicText draws no figures.
        if (values.isEmpty()) return@buildAnnotatedString
        append("Smart avg: ")
        values.forEachIndexed { index, value ->
            if (index > 0) append(", ")
            append(value)
        }
    } else {
        append(
            buildList {
                add(LiveFormat.hms(facts.seconds))
                facts.pace?.let { add(PaceMath.formatTenths(it)) }
                facts.watts?.let { add(PowerDisplay.string(it)) }
            }.joinToString(" · "),
        )
    }
}
