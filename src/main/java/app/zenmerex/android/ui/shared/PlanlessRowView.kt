/*
 * Renders a collapsible row for a planless workout. The header is always shown, with the owner
 * badge, the title, the duration as h:m:s and a one-line summary. Tapping the header toggles a
 * panel with duration and target-power steppers and a start button. PlanlessRowView owns the
 * minutes and watts state and passes it to PlanlessCollapsed, which only reads it and reports taps
 * through onToggle. Starting generates a workout from the current values and hands it to the
 * caller's onStart with the normal effort adjustment.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.LastRowed
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PlanlessWorkout
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.AppTheme.Palette
import com.composables.icons.lucide.Dice5
import com.composables.icons.lucide.Lucide
import java.time.Instant

/** Collapsible Planless row. */
@Composable
fun PlanlessRowView(
    onStart: (WorkoutTemplate, EffortAdjustment) -> Unit,
    modifier: Modifier = Modifier,
    lastUsed: Instant? = null,
    lastUsedZone: String? = null,
    expanded: Boolean = false,
) {
    // Defaults are 60 minutes and 200 W. They have no remember keys, so they survive recomposition
    // but reset when the row leaves composition.
    var minutes by remember { mutableIntStateOf(60) }
    var watts by remember { mutableIntStateOf(200) }
    // Keyed on expanded. When the caller passes a new expanded value, any local toggle is
    // discarded and isOpen starts again from that value.
    var isOpen by remember(expanded) { mutableStateOf(expanded) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        PlanlessCollapsed(
            minutes, watts, lastUsed, lastUsedZone, isOpen,
            onToggle = { isOpen = !isOpen },
        )

        if (isOpen) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(
                    "A surprise fartlek — each phase appears only as it comes",
                    style = AppTheme.Typography.caption,
                    color = Palette.textSecondary,
                )
                // Steps by 5 and clamps to 20..90. At 20, minus gives maxOf(20, 15) = 20. At 90,
                // plus gives minOf(90, 95) = 90.
                DialRow("DURATION", "$minutes min",
                    { minutes = maxOf(20, minutes - 5) },
                    { minutes = minOf(90, minutes + 5) })
                // Steps by 10 and clamps to 100..400. Starting at 200, ten presses of minus reach
                // 100, and later presses stay at 100.
                DialRow("TARGET", PowerDisplay.string(watts),
                    { watts = maxOf(100, watts - 10) },
                    { watts = minOf(400, watts + 10) })
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    StartPill("Roll & Start", modifier = Modifier.plainRowTap {
                        // The workout is generated at tap time from the current minutes and watts.
                        // Each tap therefore produces a fresh one, and nothing is kept here.
                        onStart(PlanlessWorkout.generate(minutes, watts), EffortAdjustment.normal)
                    })
                }
            }
        }
    }
}

@Composable
private fun PlanlessCollapsed(
    minutes: Int, watts: Int, lastUsed: Instant?, lastUsedZone: String?,
    isOpen: Boolean, onToggle: () -> Unit,
) {
    // The whole header column is the press target, so a tap anywhere on it flips isOpen in the
    // parent.
    Column(
        modifier = Modifier.fillMaxWidth().appPress(AppPress.Row, onClick = onToggle),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), horizontalAlignment = Alignment.Start,
    ) {
        OwnerBadge("ZenmeRex", Palette.accent)

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs), verticalAlignment = Alignment.Top) {
            AppIcon(
                Lucide.Dice5, null,
                modifier = Modifier.padding(end = AppTheme.Spacing.tight),
                font = AppTheme.Typography.headline,
            )
            AppText(
                "ET's Planless", modifier = Modifier.weight(1f).alignByBaseline(),
                style = AppTheme.Typography.headline,
            )
            // Minutes are converted to seconds for hms. For example, 60 min becomes 3600.0.
            AppText(
                LiveFormat.hms((minutes * 60).toDouble()),
                modifier = Modifier.alignByBaseline(),
                style = AppTheme.Typography.subheadline.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontFeatureSettings = "tnum",
                ),
                color = Palette.textSecondary,
            )
            // The chevron's measured height, meaning its bottom edge, is its alignment line. This
            // sits it on the text baselines in this row.
            DisclosureChevron(isOpen, modifier = Modifier.alignBy { it.measuredHeight })
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs), verticalAlignment = Alignment.Top) {
            // weight(1f) with a single line and an ellipsis lets the summary shrink, so the
            // last-used text keeps its full width.
            AppText(
                "$minutes min · $watts W · the plan stays hidden",
                modifier = Modifier.weight(1f).alignByBaseline(),
                style = AppTheme.Typography.footnote, color = Palette.inkFaint,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The last-used text appears only when a timestamp is given. lastUsedZone may still be
            // null and is passed through unchanged.
            if (lastUsed != null) {
                AppText(
                    LastRowed.line(lastUsed, lastUsedZone),
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum"),
                    color = Palette.inkFaint,
                )
            }
        }
    }
}
