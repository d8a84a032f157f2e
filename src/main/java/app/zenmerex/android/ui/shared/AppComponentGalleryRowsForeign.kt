/*
 * Builds further gallery groups, each a private composable that hands GalleryGroup a title and a
 * body built from fixed samples, plus one internal composable lambda that shows two club workout
 * rows. The groups hold no state, and every callback is an empty lambda. clubWorkoutRowsSample is
 * the only code here that uses remember, which keeps its two templates across recompositions.
 * Several groups show one component in contrasting states one above another, such as sharing with
 * two, one or no candidates and then with an error, so each state's layout can be checked against
 * the others.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Gallery row groups written against components that exist nowhere in this app (StandardCard,
// RowViewSummary, ShareToClubBody, JustRowPill, PlanlessPill, PowerZoneBand, AppDivider,
// AppAlertBody/AppAlertButton). Kept out of the build; AppComponentGalleryRows shows the app's
// own rows instead.

@Composable
private fun TitleLineGroup() {
    // The shared sample appears twice, with and without the date, so the date's effect on the line
    // is isolated; the justRow sample gives the other summary shape.
    GalleryGroup("WorkoutTitleLine — side by side, and stacked") {
        // The small spacing keeps the three lines apart so each can be read on its own.
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            WorkoutTitleLine(RowViewSummary.Sample.justRow, showDate = true)
            WorkoutTitleLine(RowViewSummary.Sample.shared, showDate = true)
            WorkoutTitleLine(RowViewSummary.Sample.shared, showDate = false)
        }
    }
}

@Composable
private fun ListRowsGroup() {
    GalleryGroup("The list's own rows — Just Row, Planless, StartPill") {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            // SpaceBetween pushes the pill to the left edge and the arrow to the right, as they
            // would sit in a full-width list row.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                JustRowPill()
                AppText("→", style = AppTheme.Typography.caption, color = AppTheme.Palette.labelTertiary)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // PlanlessPill takes a qualifier string, here "free".
                PlanlessPill(qualifier = "free")
                // StartPill sits opposite the PlanlessPill, in the trailing position.
                StartPill()
            }
        }
    }
}

@Composable
private fun LoadingRowsGroup() {
    GalleryGroup("LoadingRows — a section holding its shape while it loads") {
        // LoadingRows sits in a StandardCard above a caption so its placeholder shape shows
        // against a real card edge.
        StandardCard {
            LoadingRows()
            AppText(
                "nothing shimmers or fades behind this \u2014 it is power units",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
}

@Composable
private fun LogTailGroup() {
    // Its own group, and a fixed height, because left inside the stack it
    // shrinks to nothing — the scroll gives it infinite room, so
    // maxHeight = Infinity degrades to its smallest possible size.
    GalleryGroup("LogTailView") {
        // Modifier order is width, then a fixed 220 dp height, then padding; the padding therefore
        // falls inside the 220 dp and shrinks the space LogTailView gets.
        StandardCard(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .padding(AppTheme.Spacing.md),
        ) {
            // Array(12) builds "logged entry 0" through "logged entry 11"; the footer's "12 logs"
            // matches that count only because both are written here by hand.
            LogTailView(
                entries = Array(12) { "logged entry $it" }.toList(),
                footer = "12 logs",
            )
        }
    }
}

@Composable
private fun ShareToClubGroup() {
    GalleryGroup("Sharing to a club — on the club's page") {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            // Two candidates and not yet shared: the state before any share.
            ShareToClubBody(
                clubName = "Riverbend Sculling Society",
                candidateCount = 2,
                error = null,
                hasShared = false,
                onShare = { },
            )
            // One candidate with hasShared true, the state after sharing.
            ShareToClubBody(
                clubName = "Riverbend Sculling Society",
                candidateCount = 1,
                error = null,
                hasShared = true,
                onShare = { },
            )
            // No candidates and no error, so the body has nothing to offer.
            ShareToClubBody(
                clubName = "Riverbend Sculling Society",
                candidateCount = 0,
                error = null,
                hasShared = false,
                onShare = { },
            )
            // The same zero count as above but with an error string, so the error text is the only
            // difference between the two.
            ShareToClubBody(
                clubName = "Riverbend Sculling Society",
                candidateCount = 0,
                error = "Couldn't share to clubs \u2014 not signed in",
                hasShared = false,
                onShare = { },
            )
        }
    }
}

@Composable
private fun WorkoutRowGroup() {
    GalleryGroup("WorkoutRowView — the list's one row") {
        StandardCard {
            // The trailing slot takes a composable lambda; here it holds two items, the pill and
            // an arrow.
            WorkoutRowView(RowViewSummary.Sample.justRow, trailing = {
                JustRowPill()
                AppText("→", style = AppTheme.Typography.caption, color = AppTheme.Palette.labelTertiary)
            })
            // The divider between the two rows shows how rows are separated in the list.
            AppDivider()
            // This row's trailing slot holds only a StartPill, unlike the row above.
            WorkoutRowView(RowViewSummary.Sample.shared, trailing = { StartPill() })
        }
    }
}

@Composable
private fun AttemptsSectionGroup() {
    GalleryGroup("YourAttemptsSection — nothing yet, and could not load") {
        StandardCard {
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
                // Both sections get an empty list; only the error differs, giving the nothing-yet
                // case and the could-not-load case.
                YourAttemptsSection(summaries = emptyList(), error = null)
                AppDivider()
                YourAttemptsSection(summaries = emptyList(), error = "The server did not answer.")
            }
        }
    }
}

@Composable
private fun BandSlabGroup() {
    GalleryGroup("BandSlab — a count on ink, a value on its band") {
        StandardCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column {
                    AppText("Your list", style = AppTheme.Typography.captionBold)
                    AppText("12 workouts", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
                    // These three calls pass a PowerZoneBand positionally as the third argument,
                    // while the row below passes a colour by name instead.
                    BandSlab("TIMES", "8:42.6", PowerZoneBand.TEMPO)
                    BandSlab("R", "26", PowerZoneBand.RECOVERY)
                    BandSlab("PW", "212", PowerZoneBand.THRESHOLD)
                }
            }
            // The attempt-progress shape — the value sits bare, no band.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column {
                    AppText("Row 6:32", style = AppTheme.Typography.captionBold)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
                    // With a colour in place of a band, the value is drawn in that colour alone;
                    // the tertiary and primary label colours separate the attempted value from the
                    // best.
                    BandSlab("ATTEMPTED", "48:10", color = AppTheme.Palette.labelTertiary)
                    BandSlab("BEST", "6:32", color = AppTheme.Palette.textPrimary)
                }
            }
        }
    }
}

@Composable
private fun AppAlertGroup() {
    GalleryGroup("AppAlert — a question with its answers") {
        // Two actions in order, a CANCEL and a DESTRUCTIVE role, so both button roles appear in
        // one alert.
        AppAlertBody(
            title = "Sign out?",
            message = "You can sign back in with your email.",
            actions = {
                AppAlertButton("Cancel", role = AppAlertButtonRole.CANCEL, onClick = {})
                AppAlertButton("Sign out", role = AppAlertButtonRole.DESTRUCTIVE, onClick = {})
            },
        )
    }
}

// Club workout rows from the gallery's WorkoutRowView group, written against a ClubOverview
// (ghostProgress, facts, contextLine) and a WorkoutTemplate (name, fragments, ergTypeTag) that
// this app does not have.
internal val clubWorkoutRowsSample: @Composable () -> Unit = {
    val sampleTemplate = remember { galleryFiveK() }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The template comes from galleryFiveK() and is remembered, so each recomposition passes
        // the same object. The overview has one Done fact and no contextLine.
        ClubWorkoutOverviewRow(workout = sampleTemplate, overview = ClubOverview(
            ghostProgress = "48 %",
            facts = listOf(ClubOverview.Fact("done", ClubOverview.Tone.Done)),
        ), leasePrimaryHex = "#0B4DA2", onTap = {})
        // remember makes UUID.randomUUID() run once for this composition, so the template's id
        // stays the same across recompositions.
        val template = remember {
            WorkoutTemplate(
                id = UUID.randomUUID(), name = "Harbour Grand Prix",
                fragments = emptyList(), createdAt = Instant.EPOCH,
                modifiedAt = Instant.EPOCH, ergTypeTag = ErgType.Skierg)
        }
        // Unlike the first row, this one sets contextLine and a fact with no explicit tone, so the
        // row's extra line shows.
        ClubWorkoutOverviewRow(workout = template, overview = ClubOverview(
            ghostProgress = "26 %",
            facts = listOf(ClubOverview.Fact("not rowed yet")),
            contextLine = "Grand Prix · Harbour loop · 5 laps · Hard",
        ), leasePrimaryHex = "#0B4DA2", onTap = {})
    }
}
