/*
 * Builds one vertically scrolling screen that shows each shared UI component in one or more sample
 * states. AppComponentGalleryRows calls thirteen group functions in a fixed order, and each group
 * wraps its content in GalleryGroup, which puts an upper-cased caption above it. Most groups pass
 * in one of the internal composable lambda values declared near the end of the file. The chip
 * picker, club picture, description and ask-and-act groups build their content inline instead.
 * Only the first chip picker and the code field hold state, and both keep it with rememberSaveable
 * so it survives activity recreation.
 */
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.WorkoutTemplate
import java.time.Instant

/**
 * One fixed identifier used by every ClubPicture sample in this file, so all sample pictures get
 * the same club ID whatever name or colour goes with it.
 */
internal val galleryClubID: UUID = UUID.fromString("00000000-0000-0000-0000-00000000c1b8")

// Fixed height for the sheet preview, since the gallery scrolls vertically.
private val askAndActPreviewHeight = 320.dp

@Composable
fun AppComponentGalleryRows(modifier: Modifier = Modifier) {
    // Modifier order matters here. The caller's modifier and the background apply to the scroll
    // viewport, while the padding comes after verticalScroll, so it belongs to the scrolled
    // content and moves with it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppTheme.Palette.background)
            .verticalScroll(rememberScrollState())
            .padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.lg),
    ) {
        // The call order sets the top-to-bottom order on screen, with Spacing.lg between groups.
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
    // Starts on "All". The picker matches the selection against its options by string value, so
    // this value must stay one of the three options listed below.
    var galleryFilter by rememberSaveable { mutableStateOf("All") }
    GalleryGroup("ChipPicker — the app's \"one of these\"") {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            // label = { it } shows each option string itself as the chip text.
            ChipPicker(
                options = listOf("All", "Yours", "ZenmeRex"),
                selection = galleryFilter,
                label = { it },
                onSelectionChange = { galleryFilter = it },
            )
            // The selection is fixed and onSelectionChange ignores taps, so this picker always shows
            // "Pace" selected.
            ChipPicker(
                options = listOf("Pace", "Power"),
                selection = "Pace",
                label = { it },
                onSelectionChange = { },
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
            // Shows the same club at three sizes, 64, 32 and 20 dp, so scaling can be compared
            // side by side.
            ClubPicture(clubID = galleryClubID, name = "Riverbend Sculling Society", size = 64.dp)
            ClubPicture(clubID = galleryClubID, name = "Riverbend Sculling Society", size = 32.dp)
            ClubPicture(clubID = galleryClubID, name = "Riverbend Sculling Society", size = 20.dp)
        }
    }
}

/**
 * Expression-body form: the shared lambda value is passed straight in as the group's content.
 */
@Composable
private fun TitleLineGroup() = GalleryGroup("WorkoutTitleLine — side by side, and stacked", titleLinesSample)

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
private fun ListRowsGroup() = GalleryGroup("The list's own rows — Just Row, Planless, StartPill", listRowsSample)

@Composable
private fun LoadingRowsGroup() = GalleryGroup("LoadingRows — a section holding its shape while it loads", loadingRowsSample)


@Composable
private fun LogTailGroup() = GalleryGroup("LogTailView", logTailSample)

@Composable
private fun ShareToClubGroup() = GalleryGroup("Sharing to a club — on the club's page", shareToClubNote)


@Composable
private fun WorkoutRowGroup() = GalleryGroup("WorkoutRowView — the list's one row", workoutRowsSample)


@Composable
private fun AttemptsSectionGroup() = GalleryGroup("YourAttemptsSection — nothing yet, and could not load", attemptsSectionSample)


@Composable
private fun BandSlabGroup() = GalleryGroup("BandSlab — a count on ink, a value on its band", bandSlabsSample)


@Composable
private fun AskAndActGroup() {
    // Starts empty, so the placeholder shows the first time the sheet is drawn.
    var galleryCode by rememberSaveable { mutableStateOf("") }
    GalleryGroup("AskAndActSheet — one field, one action") {
        // The two bare nulls are positional. Kotlin accepts them after named arguments only while
        // title and footer stay in their own declared positions, so reordering the arguments
        // before them stops this compiling.
        AskAndActSheetBody(
            title = "Ask to join a club",
            footer = "An admin decides who joins. The code lets you ask.",
            null,
            null,
            actionTitle = "Ask to join",
            actionIcon = Lucide.UserPlus,
            disabled = false,
            action = {},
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
                            // The placeholder is drawn only while nothing has been typed. Once one
                            // character is entered, it disappears on the next recomposition.
                            if (galleryCode.isEmpty()) {
                                AppText("ROW-XXXX", style = AppTheme.Typography.body, color = AppTheme.Palette.labelTertiary)
                            }
                            // The decorationBox contract requires that the inner text field is
                            // called exactly once. Without this call the field would show no text
                            // and could not be typed into. Box stacks its children in order, so
                            // the field is drawn above the placeholder.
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
private fun NotYetPortedPlaceholder(name: String) {
    AppText("$name — ported with the screens in phase 3", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary, modifier = Modifier.padding(vertical = AppTheme.Spacing.xs))
}

@Composable
private fun AppAlertGroup() = GalleryGroup("AppAlert — a question with its answers", alertSample)

/**
 * Each group is a Column: the caption in capsLabel style, then the content lambda, with Spacing.xs
 * between them. The caption is upper-cased at draw time, so titles can be written in normal case.
 */
@Composable
private fun GalleryGroup(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        AppText(title.uppercase(), style = AppTheme.Typography.capsLabel, color = AppTheme.Palette.textSecondary)
        content()
    }
}

/**
 * Composable lambda singletons for the component gallery rows.
 */
internal val clubPicturesSample: @Composable () -> Unit = {
    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
        ClubPicture(clubID = galleryClubID, name = "Sundbybergs SK", colour = "#0B4DA2", false, size = AppTheme.ControlHeight.lg)
        ClubPicture(clubID = galleryClubID, name = "Gula Laget", colour = "#F1DA4A", false, size = AppTheme.ControlHeight.lg)
        // Passes no colour, unlike the two calls before it.
        ClubPicture(clubID = galleryClubID, name = "Roddklubben Öst", colour = null, false, size = AppTheme.ControlHeight.lg)
        // Leaves out size, so this picture takes ClubPicture's default size instead of
        // ControlHeight.lg.
        ClubPicture(clubID = galleryClubID, name = "Sundbybergs SK", colour = "#0B4DA2", false)
    }
}
/**
 * Kept as its own value so it can be passed as the content of the CompositionLocalProvider in
 * titleLinesSample.
 */
internal val longTitleLine: @Composable () -> Unit = {
    WorkoutTitleLine("Sunday Long Steady State — 10k Negative Split Progression", "~31:10")
}
internal val titleLinesSample: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md), horizontalAlignment = Alignment.Start) {
        WorkoutTitleLine("5 × 500 m", "~15:25")
        WorkoutTitleLine("Sunday Long Steady State — 10k Negative Split Progression", "~31:10")
        // Overrides LocalDensity for this one title only. It keeps the current pixel density and
        // swaps fontScale for TypeScale.accessibility1, so sp text grows while dp sizes stay the
        // same. For example, a 17 sp style renders at 17 × accessibility1 × density pixels. This
        // shows how the long title wraps at a large accessibility text size.
        CompositionLocalProvider(value = LocalDensity provides Density(
                density = LocalDensity.current.density,
                fontScale = AppTheme.TypeScale.accessibility1,
            ), content = longTitleLine)
    }
}
internal val descriptionSample: @Composable () -> Unit = {
    WorkoutDescriptionText(
        text = "Hold 2:05 on every rep.\nBuild the last one to whatever is left.",
        modifier = Modifier.padding(AppTheme.Spacing.md),
    )
}
internal val listRowsSample: @Composable () -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Positional arguments: false for the first parameter, then two no-op callbacks.
        JustRowRow(false, {}, {})
        // The callback takes two arguments and ignores both.
        PlanlessRowView({ _, _ -> })
        // Same row as above, with the expanded state on.
        PlanlessRowView({ _, _ -> }, expanded = true)
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StartPill()
            // The first pill uses StartPill's default label, and the second passes its own text
            // for comparison.
            StartPill("Start · 110 %")
        }
    }
}
internal val loadingRowsSample: @Composable () -> Unit = {
    LoadingRows()
}
/**
 * Shows three log lines with limit set to the same count.
 */
internal val logTailSample: @Composable () -> Unit = {
    LogTailView(
        listOf(
            "[PM5] connect → 00:00:5E:00:53:01",
            "[Program] 5 × 500 m / 1:30 rest — 4 frames",
            "[Program] committed, waiting for first stroke",
        ), limit = 3,
    )
}
/**
 * One destructive and one cancel button, each with an empty action, so tapping either does nothing
 * in the gallery.
 */
internal val alertSample: @Composable () -> Unit = {
    AppAlertCard(
        "Drop workout?",
        "Session continues in free mode. Past laps stay in the history.",
        listOf(
            AlertButton("Drop workout", AlertButton.Role.Destructive) {},
            AlertButton("Cancel", AlertButton.Role.Cancel) {},
        ),
    )
}
/**
 * Text only: this group shows a note where a control would otherwise be.
 */
internal val shareToClubNote: @Composable () -> Unit = {
    AppText(
        "A workout reaches a club from the club: Post a new session, or Copy one of mine into the club. There is no control here any more.",
        style = AppTheme.Typography.caption,
        color = AppTheme.Palette.textSecondary,
    )
}
/**
 * remember runs galleryFiveK once while this lambda stays in composition, so both rows share one
 * template instance and recomposition does not rebuild it.
 */
internal val workoutRowsSample: @Composable () -> Unit = {
    val sampleTemplate = remember { galleryFiveK() }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        WorkoutRowView(template = sampleTemplate, origin = "Yours")
        // Unlike the row above, this one has a brand colour and an availability line.
        WorkoutRowView(template = sampleTemplate, origin = "Sundbybergs SK",
            brandColour = "#0B4DA2", extra = "until Thu 13 Aug")
    }
}
internal val attemptsSectionSample: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // An empty Loaded list gives the "nothing yet" state, and Failed gives the "could not
        // load" state named in the group title.
        YourAttemptsSection(state = AttemptsState.Loaded(emptyList()))
        YourAttemptsSection(state = AttemptsState.Failed)
    }
}
internal val bandSlabsSample: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            BandSlabCount(text = "5×")
            // A count shown two ways: as text on a slab, and as a badge built from an integer.
            RepeatBadge(count = 8)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // One slab per band in colourRamp, all with the same text, so only the band colour
            // changes from slab to slab.
            IntensityBand.colourRamp.forEach { band ->
                BandSlabValue(text = "311", band = band, style = AppTheme.Typography.subheadline)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // Two more bands named directly, each with a different kind of value text.
            BandSlabValue(text = "250 W", band = IntensityBand.Unplaceable, style = AppTheme.Typography.subheadline)
            BandSlabValue(text = "1:44.0", band = IntensityBand.Hatched, style = AppTheme.Typography.subheadline)
        }
    }
}
