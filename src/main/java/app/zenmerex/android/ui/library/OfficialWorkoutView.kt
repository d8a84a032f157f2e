/*
 * Renders a club workout's detail screen as one vertically scrolling column on a single ground.
 * The workout is converted once into a template spec, which feeds the estimate, interval bar, time
 * scale, summary line, plan count and plan table. Each of these is given the same optional
 * pb5kSeconds. The workout's availability flag decides between a footnote and the consent notice.
 * The attempts state and leaderboard list go straight to their own sections, and the results
 * header counts people from doneCount, which defaults to the workout's own value.
 */
package app.zenmerex.android.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Trophy

import app.zenmerex.android.domain.estimateLabel
import app.zenmerex.android.domain.planCountLabel
import app.zenmerex.android.domain.summaryLine
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AttemptsState
import app.zenmerex.android.ui.shared.BarTimeScale
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.ListNoticeRow
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.WorkoutDescriptionText
import app.zenmerex.android.ui.shared.WorkoutPlanTable
import app.zenmerex.android.ui.shared.WorkoutTitleLine
import app.zenmerex.android.ui.shared.YourAttemptsSection

/**
 * Quiet inventory of an official club workout: title row + estimate, bar +
 * time scale, summary line, optional tags + description, THE PLAN,
 * availability footnote, BEFORE YOU START notices, your attempts and results.
 */
@Composable
fun OfficialWorkoutView(
    workout: ClubWorkoutItem,
    attempts: AttemptsState,
    board: List<LeaderEntry>,
    modifier: Modifier = Modifier,
    doneCount: Int? = workout.doneCount,
    pb5kSeconds: Int? = null,
) {
    // Built once per composition and shared by every plan-based call below, so the title estimate,
    // bar, summary and table all describe the same template.
    val spec = workout.asTemplate()

    // No card — one ground for the whole inventory; `appSectionBody` gives
    // every section and row the same gutter.
    Column(
        modifier = modifier.fillMaxWidth().appGround()
            .verticalScroll(rememberScrollState()),
    ) {
        // Intro: title row + bar + summary + tags + description.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .appSectionBody()
                .padding(vertical = AppTheme.Spacing.micro),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            WorkoutTitleLine(workout.title, spec.estimateLabel(pb5kSeconds))
            // With no blocks, the bar and its scale are left out together with their wrapping
            // Column, so the intro goes straight from title to summary.
            if (spec.blocks.isNotEmpty()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                ) {
                    IntervalBarView(
                        spec,
                        pb5kSeconds,
                        height = AppTheme.Control.headerStrip,
                        gap = AppTheme.Control.workoutRowStripGap,
                    )
                    // Receives the same spec and pb5kSeconds as the bar above it, so both are
                    // driven by one set of timings.
                    BarTimeScale(spec, pb5kSeconds = pb5kSeconds)
                }
            }
            AppText(
                spec.summaryLine(pb5kSeconds, false),
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Both tags are optional: the window tag comes first in the default style and the
                // series name follows as a neutral tag.
                workout.window?.let { AppTag(it) }
                workout.seriesName?.let { AppTag(it, kind = TagKind.Neutral) }
            }
            WorkoutDescriptionText(workout.description)
        }

        // THE PLAN.
        SectionBand("The plan", spec.planCountLabel)
        Column(modifier = Modifier.fillMaxWidth().appSectionBody()) {
            WorkoutPlanTable(spec)
        }

        // The footnote appears only for unavailable workouts. With a window such as "weekends" it
        // reads "Available weekends"; with no window it falls back to the generic sentence.
        if (!workout.available) {
            // Footnote.
            Row(
                modifier = Modifier.fillMaxWidth().appSectionBody(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(
                    Lucide.Clock, null,
                    tint = AppTheme.Palette.textSecondary,
                    font = AppTheme.Typography.subheadline,
                )
                AppText(
                    workout.window?.let { "Available $it" } ?: "Not available right now",
                    style = AppTheme.Typography.subheadline,
                    color = AppTheme.Palette.textSecondary,
                )
            }
        }

        // Mirrors the two inner checks so the header never sits over an empty column. For example,
        // an unavailable workout with a consent notice but an empty counting rule omits the whole
        // section.
        if (workout.countingRule.isNotEmpty() || (workout.available && workout.consentNotice != null)) {
            // BEFORE YOU START.
            SectionBand("Before you start")
            Column(modifier = Modifier.fillMaxWidth()) {
                if (workout.countingRule.isNotEmpty()) {
                    ListNoticeRow("What makes it count.", workout.countingRule)
                }
                // The consent notice is shown only while the workout is available, matching the
                // second half of the section condition above.
                workout.consentNotice?.let {
                    if (workout.available) {
                        ListNoticeRow("Where it shows up.", it)
                    }
                }
            }
        }

        YourAttemptsSection(state = attempts)

        // Results.
        val resultsCount = doneCount?.let { "$it ${if (it == 1) "person" else "people"}" }
        // The count is null when doneCount is null, and the band is then passed a null count.
        // Otherwise 1 gives "1 person" and 3 gives "3 people". Callers can override doneCount
        // instead of using workout.doneCount.
        SectionBand("Results · best per person", resultsCount)
        Column(modifier = Modifier.fillMaxWidth()) {
            // An empty board shows a compact trophy empty state with the section gutter, instead
            // of leaving the results section blank.
            if (board.isEmpty()) {
                EmptyStateView(
                    icon = Lucide.Trophy,
                    title = "Nobody has done it yet.",
                    compact = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .appSectionBody()
                        .padding(vertical = AppTheme.Spacing.xs),
                )
            } else {
                // One row is drawn per entry, in list order. Each row gets the section gutter and
                // the same pb5kSeconds used by the plan above.
                board.forEach { entry ->
                    LeaderRowView(entry, modifier = Modifier.appSectionBody(), pb5kSeconds = pb5kSeconds)
                }
            }
        }
    }
}
