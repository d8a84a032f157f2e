package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.clubs.ClubOverview
import app.zenmerex.android.ui.clubs.ClubWorkoutOverviewRow

import java.time.Instant
import java.util.UUID

/**
 * Composable lambda singletons for the component gallery rows.
 */
@Suppress("FunctionName")
internal object `ComposableSingletons$AppComponentGalleryRowsKt` {
    internal val `lambda$_336508429`: @Composable () -> Unit = {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // All four pictures share galleryClubID, so only name, colour and size differ between
            // them.
            ClubPicture(id = galleryClubID, name = "Sundbybergs SK", primaryHex = "#0B4DA2", false, size = AppTheme.ControlHeight.lg)
            ClubPicture(id = galleryClubID, name = "Gula Laget", primaryHex = "#F1DA4A", false, size = AppTheme.ControlHeight.lg)
            // A null primaryHex shows the picture with no club colour.
            ClubPicture(id = galleryClubID, name = "Roddklubben Öst", primaryHex = null, false, size = AppTheme.ControlHeight.lg)
            // No size is passed, so this one uses ClubPicture's default size beside the lg ones.
            ClubPicture(id = galleryClubID, name = "Sundbybergs SK", primaryHex = "#0B4DA2", false)
        }
    }
    internal val `lambda$227423545`: @Composable () -> Unit = {
        WorkoutTitleLine("Sunday Long Steady State — 10k Negative Split Progression", "~31:10")
    }
    internal val `lambda$_398692817`: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md), horizontalAlignment = Alignment.Start) {
            // A short title next to a long one, each with its duration label.
            WorkoutTitleLine("5 × 500 m", "~15:25")
            WorkoutTitleLine("Sunday Long Steady State — 10k Negative Split Progression", "~31:10")
            // Swaps in a Density that keeps the current density but uses the accessibility font
            // scale, so only text grows and dp sizes stay put. The long title is shown again at
            // that scale.
            CompositionLocalProvider(value = LocalDensity provides Density(
                    density = LocalDensity.current.density,
                    fontScale = AppTheme.TypeScale.accessibility1,
                ), content = `lambda$227423545`)
        }
    }
    internal val `lambda$_933614113`: @Composable () -> Unit = {
        WorkoutDescriptionText(
            text = "Hold 2:05 on every rep.\nBuild the last one to whatever is left.",
            modifier = Modifier.padding(AppTheme.Spacing.md),
        )
    }
    internal val `lambda$204101918`: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            // Callbacks are no-ops; the rows are shown only for their look.
            JustRowRow(false, {}, {})
            PlanlessRowView({ _, _ -> })
            // Same row as above, with the plan-selected state on.
            PlanlessRowView({ _, _ -> }, planSelected = true)
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StartPill()
                // Default pill next to one with custom text.
                StartPill("Start · 110 %")
            }
        }
    }
    internal val `lambda$841491782`: @Composable () -> Unit = {
        LoadingRows()
    }
    internal val `lambda$915858599`: @Composable () -> Unit = {
        LogTailView(
            listOf(
                "[PM5] connect → 00:00:5E:00:53:01",
                "[Program] 5 × 500 m / 1:30 rest — 4 frames",
                "[Program] committed, waiting for first stroke",
            ), linesShown = 3,
        )
    }
    internal val `lambda$_281596038`: @Composable () -> Unit = {
        AppAlertCard(
            "Drop workout?",
            "Session continues in free mode. Past laps stay in the history.",
            listOf(
                AlertButton("Drop workout", AlertButton.Role.Destructive) {},
                AlertButton("Cancel", AlertButton.Role.Cancel) {},
            ),
        )
    }
    internal val `lambda$_964847669`: @Composable () -> Unit = {
        AppText(
            "A workout reaches a club from the club: Post a new session, or Copy one of mine into the club. There is no control here any more.",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
    }
    internal val `lambda$2027381048`: @Composable () -> Unit = {
        val sampleTemplate = remember { galleryFiveK() }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            WorkoutRowView(template = sampleTemplate, source = "Yours", sourceClubID = null, onTap = {})
            // Unlike the row above, this one has a lease colour and an availability date.
            WorkoutRowView(template = sampleTemplate, source = "Sundbybergs SK", sourceClubID = null,
                leasePrimaryHex = "#0B4DA2", availableUntil = "until Thu 13 Aug", onTap = {})
            ClubWorkoutOverviewRow(workout = sampleTemplate, overview = ClubOverview(
                ghostProgress = "48 %",
                facts = listOf(ClubOverview.Fact("done", ClubOverview.Tone.Done)),
            ), leasePrimaryHex = "#0B4DA2", onTap = {})
            // remember keeps one template per composition. Without it every recomposition would
            // make a new random UUID and a new template.
            val template = remember {
                WorkoutTemplate(
                    id = UUID.randomUUID(), name = "Harbour Grand Prix",
                    fragments = emptyList(), createdAt = Instant.EPOCH,
                    modifiedAt = Instant.EPOCH, ergTypeTag = ErgType.Skierg)
            }
            ClubWorkoutOverviewRow(workout = template, overview = ClubOverview(
                ghostProgress = "26 %",
                facts = listOf(ClubOverview.Fact("not rowed yet")),
                contextLine = "Grand Prix · Harbour loop · 5 laps · Hard",
            ), leasePrimaryHex = "#0B4DA2", onTap = {})
        }
    }
    internal val `lambda$75905148`: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // An empty loaded list and a failure, the two states with no attempts to list.
            YourAttemptsSection(state = AttemptsState.Loaded(emptyList()))
            YourAttemptsSection(state = AttemptsState.Failed)
        }
    }
    internal val `lambda$1819706278`: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                BandSlabCount(count = "5×")
                RepeatBadge(count = 8)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // One slab per band in the colour ramp, all with the same text, so only the band
                // styling differs.
                IntensityBand.colourRamp.forEach { band ->
                    BandSlabValue(text = "311", band = band, style = AppTheme.Typography.subheadline)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // These two bands are not in the colour ramp, so they are shown on their own.
                BandSlabValue(text = "250 W", band = IntensityBand.Unplaceable, style = AppTheme.Typography.subheadline)
                BandSlabValue(text = "1:44.0", band = IntensityBand.Hatched, style = AppTheme.Typography.subheadline)
            }
        }
    }
}
