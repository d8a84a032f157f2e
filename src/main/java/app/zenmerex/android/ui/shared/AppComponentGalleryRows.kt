package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserPlus
import java.util.UUID

/**
 * A fixed ID, so every ClubPicture sample gets the same clubID on every run and recomposition. A
 * random UUID would differ each launch.
 */
internal val galleryClubID: UUID = UUID.fromString("00000000-0000-0000-0000-00000000c1b8")

// Fixed height for the sheet preview, since the gallery scrolls vertically.
private val askAndActPreviewHeight = 320.dp

@Composable
fun AppComponentGalleryRows(modifier: Modifier = Modifier) {
    // Modifier order matters here: the background comes before verticalScroll, so it fills the
    // visible area rather than scrolling away. The padding comes after it, so it sits inside the
    // scrolled content and scrolls with it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppTheme.Palette.background)
            .verticalScroll(rememberScrollState())
            .padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.lg),
    ) {
        // The groups render top to bottom in this order, spaced by Spacing.lg.
        ChipPickerGroup()
        ClubPictureGroup()
        TitleLineGroup()
        DescriptionGroup()
        ListRowsGroup()
        LoadingRowsGroup()
        LogTailGroup()
        ShareToClubGroup()
        WorkoutRowGroup()
        AttemptsSectionGroup()
        BandSlabGroup()
        AskAndActGroup()
        AppAlertGroup()
    }
}

@Composable
private fun ChipPickerGroup() {
    // rememberSaveable keeps the chosen chip across configuration changes. The initial "All" must
    // be one of the values below.
    var galleryFilter by rememberSaveable { mutableStateOf("All") }
    GalleryGroup("ChipPicker — the app's \"one of these\"") {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            ChipPicker(
                values = listOf("All", "Yours", "ZenmeRex"),
                selection = galleryFilter,
                title = { it },
                onSelected = { galleryFilter = it },
            )
            // The selection is fixed and onSelected ignores taps, so this picker always shows
            // "Pace" selected.
            ChipPicker(
                values = listOf("Pace", "Power"),
                selection = "Pace",
                title = { it },
                onSelected = { },
            )
        }
    }
}


@Composable
private fun ClubPictureGroup() {
    GalleryGroup("ClubPicture — branded, plain, and at row size") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ClubPicture(clubID = galleryClubID, name = "Riverbend Sculling Society", size = 64.dp)
            // Only the middle picture overrides the shape. The other two keep ClubPicture's
            // default.
            ClubPicture(clubID = galleryClubID, name = "Riverbend Sculling Society", size = 32.dp, shape = RoundedCornerShape(AppTheme.Radius.sm))
            ClubPicture(clubID = galleryClubID, name = "Riverbend Sculling Society", size = 20.dp)
        }
    }
}

@Composable
private fun TitleLineGroup() {
    GalleryGroup("WorkoutTitleLine — side by side, and stacked") {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            // The first two lines compare the justRow and shared samples with the date shown. The
            // third hides the date on the shared sample.
            WorkoutTitleLine(RowViewSummary.Sample.justRow, showDate = true)
            WorkoutTitleLine(RowViewSummary.Sample.shared, showDate = true)
            WorkoutTitleLine(RowViewSummary.Sample.shared, showDate = false)
        }
    }
}

@Composable
private fun DescriptionGroup() {
    GalleryGroup("WorkoutDescriptionText — the writer's own words") {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            WorkoutDescriptionText("3×2000")
            WorkoutDescriptionText("Long 72-min Piece - Base Building")
        }
    }
}

@Composable
private fun ListRowsGroup() {
    GalleryGroup("The list's own rows — Just Row, Planless, StartPill") {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                JustRowPill()
                AppText("→", style = AppTheme.Typography.caption, color = AppTheme.Palette.labelTertiary)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                PlanlessPill(qualifier = "free")
                StartPill()
            }
        }
    }
}

@Composable
private fun LoadingRowsGroup() {
    GalleryGroup("LoadingRows — a section holding its shape while it loads") {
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
        // The 220.dp height bounds the card, and the padding after it applies inside that height.
        StandardCard(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .padding(AppTheme.Spacing.md),
        ) {
            // The footer text is written by hand to match the 12 entries, so change both together.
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
            // These four calls cover, in turn: several candidates, already shared, no candidates,
            // and an error with no candidates.
            ShareToClubBody(
                clubName = "Riverbend Sculling Society",
                candidateCount = 2,
                error = null,
                hasShared = false,
                onShare = { },
            )
            ShareToClubBody(
                clubName = "Riverbend Sculling Society",
                candidateCount = 1,
                error = null,
                hasShared = true,
                onShare = { },
            )
            ShareToClubBody(
                clubName = "Riverbend Sculling Society",
                candidateCount = 0,
                error = null,
                hasShared = false,
                onShare = { },
            )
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
            // trailing takes any composable content. This row passes a pill and an arrow, and the
            // one below passes a single StartPill.
            WorkoutRowView(RowViewSummary.Sample.justRow, trailing = {
                JustRowPill()
                AppText("→", style = AppTheme.Typography.caption, color = AppTheme.Palette.labelTertiary)
            })
            AppDivider()
            WorkoutRowView(RowViewSummary.Sample.shared, trailing = { StartPill() })
        }
    }
}


@Composable
private fun AttemptsSectionGroup() {
    GalleryGroup("YourAttemptsSection — nothing yet, and could not load") {
        StandardCard {
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
                // Both calls pass an empty list. The only difference is the error, which shows the
                // "nothing yet" state beside the "could not load" state.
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
                    // Each slab takes a PowerZoneBand, which gives the sample three different
                    // bands.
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
                    // These pass a colour instead of a band. This is the bare-value shape the
                    // comment above describes.
                    BandSlab("ATTEMPTED", "48:10", color = AppTheme.Palette.labelTertiary)
                    BandSlab("BEST", "6:32", color = AppTheme.Palette.textPrimary)
                }
            }
        }
    }
}


@Composable
private fun AskAndActGroup() {
    // This starts empty, so the placeholder is visible when the gallery first appears.
    var galleryCode by rememberSaveable { mutableStateOf("") }
    GalleryGroup("AskAndActSheet — one field, one action") {
        // The two bare nulls are positional. Kotlin accepts them after named arguments only while
        // title and subtitle stay in their own declared positions, so reordering the arguments
        // before them stops this compiling.
        AskAndActSheetBody(
            title = "Ask to join a club",
            subtitle = "An admin decides who joins. The code lets you ask.",
            null,
            null,
            actionTitle = "Ask to join",
            actionIcon = Lucide.UserPlus,
            canAct = true,
            onAction = {},
            onDismiss = {},
            field = {
                BasicTextField(
                    value = galleryCode,
                    onValueChange = { galleryCode = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textPrimary),
                    singleLine = true,
                    cursorBrush = SolidColor(AppTheme.Palette.accent),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder is drawn only while no code is typed. Because Box
                            // stacks later children on top, inner() comes last so the text field
                            // sits over it.
                            if (galleryCode.isEmpty()) {
                                AppText("ROW-XXXX", style = AppTheme.Typography.body, color = AppTheme.Palette.labelTertiary)
                            }
                            inner()
                        }
                    },
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(askAndActPreviewHeight),
        )
    }
}


@Composable
private fun PhaseThreePlaceholder(name: String) {
    AppText("$name — ported with the screens in phase 3", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary, modifier = Modifier.padding(vertical = AppTheme.Spacing.xs))
}

@Composable
private fun AppAlertGroup() {
    GalleryGroup("AppAlert — a question with its answers") {
        // Cancel is listed before the destructive action, so the buttons are passed in that order.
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

@Composable
private fun GalleryGroup(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        // The title is passed in mixed case and shown in capitals. uppercase() uses the invariant
        // locale, so the result does not depend on the device language.
        AppText(title.uppercase(), style = AppTheme.Typography.capsLabel, color = AppTheme.Palette.textSecondary)
        content()
    }
}
