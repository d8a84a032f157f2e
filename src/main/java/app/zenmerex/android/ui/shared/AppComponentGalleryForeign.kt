/*
 * Builds the sample groups of a component gallery. Each group is a private composable that passes
 * a title and a body to Group, and the body feeds fixed sample values into the shared components
 * so they can be compared on one screen. RampGroup is the only group that reads outside data,
 * walking IntensityBand's entries. Every click handler is empty except in NavigationBarGroup,
 * whose remembered lastAction string is the only state here. The groups take no parameters and do
 * not depend on each other, so they can be shown in any order.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.zenmerex.android.domain.IntensityBand
import com.composables.icons.lucide.CalendarCheck
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus

// Gallery group bodies written against components and tokens that exist nowhere in this app
// (AppSurface, AppMetricTile, AppListRow, AppSection, AppCard, AppDivisionRow, AppTheme.Colors,
// Typography.caption1, ...). Kept out of the build; the gallery's groups show the app's own
// components instead.

@Composable
private fun RampGroup() = Group("Intensity ramp — slowest to fastest (IntensityBand → bandFill)") {
    // Walks IntensityBand.entries in declaration order, giving one row per band, so a new band
    // adds a row with no other change here.
    for (band in IntensityBand.entries) {
        // Only the delta and label depend on the band, and the split and pace text are the same
        // for every row, so any difference between rows comes from the band alone.
        val metrics = DivisionRowMetrics(
            signedDeltaSeconds = band.representativeDeltaSeconds,
            bandLabel = rampLabel(band),
            splitText = "1:40.0",
            paceText = "2:00.0/500m",
        )
        // rampBand gets the same band that built the metrics, so the row's ramp and its delta
        // describe one band; onClick is empty because these rows only display.
        AppDivisionRow(metrics = metrics, rampBand = band, onClick = {})
    }
}

@Composable
private fun LiveSurfaceGroup() = Group("The live surface — white on near-black, in BOTH themes") {
    // AppSurface takes medium padding and small vertical spacing, and that spacing applies between
    // its direct children: the hero Column, the two tile rows, the ribbon and the cue.
    AppSurface(padding = PaddingValues(AppTheme.Spacing.md), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        // The hero tile gets its own full-width, horizontally centred Column so it sits centred
        // above the rows, which keep the surface's own alignment.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppMetricTile(label = "Elapsed", value = "22:08", isHero = true, layout = AppMetricTileLayout.VERTICAL)
            // The large spacer adds to the surface's small spacing, so the gap under the hero tile
            // is wider than the gaps between the rows below it.
            Spacer(Modifier.height(AppTheme.Spacing.lg))
        }
        // Each AppMetricTileRow pairs one leading label and value with one trailing label and
        // value; two rows give four figures in a grid.
        AppMetricTileRow(
            leadingLabel = "Last 1000m", leadingValue = "4:12.1",
            trailingLabel = "Avg /500m", trailingValue = "2:06.0",
        )
        AppMetricTileRow(
            leadingLabel = "SPM", leadingValue = "24",
            trailingLabel = "m/stroke", trailingValue = "8.4",
        )
        // The rehearsed-target ribbon.
        AppRehearsalTargetRibbon(target = "Target → 7 × 1000m @ 2:01")
        // Interval cue.
        AppIntervalCue(
            cueText = "Rest — next: rep 3 · 1000m @ 2:01",
            seenChunks = 2,
            totalChunks = 3,
            remainingSeconds = 52.0,
        )
    }
}

/**
 * Three numbered sections, with a page header between the first and second, so the header is shown
 * in the flow of content rather than at the top.
 */
@Composable
private fun RedesignGroup() = Group("Redesign components") {
    // 1 — the icon-in-circle settings row.
    AppSection(header = "Icon rows") {
        // Baseline row. The two rows after it each change one or two arguments, so each difference
        // in the output traces back to those arguments.
        AppListRow(
            highlighted = false,
            icon = { AppSymbol(systemName = "square.and.arrow.up", tint = AppTheme.Palette.tintBlue) },
            title = "Settings row",
            subtitle = "Icon in a pale circle",
            trailing = { AppSymbol(systemName = "chevron.right", tint = AppTheme.Palette.labelTertiary) },
            onClick = {},
        )
        // Sets filled on the icon and leaves out subtitle and trailing, showing the row in its
        // shortest form.
        AppListRow(
            highlighted = false,
            icon = { AppSymbol(systemName = "square.and.arrow.up", tint = AppTheme.Palette.tintBlue, filled = true) },
            title = "Pre-split row",
            onClick = {},
        )
        // Only highlighted differs from the first row, apart from the icon and texts, so this row
        // isolates the highlighted background.
        AppListRow(
            highlighted = true,
            icon = { AppSymbol(systemName = "stopwatch", tint = AppTheme.Palette.tintBlue) },
            title = "Current row",
            subtitle = "Tinted background",
            trailing = { AppSymbol(systemName = "chevron.right", tint = AppTheme.Palette.labelTertiary) },
            onClick = {},
        )
    }

    // 2 — the page-sub chrome + glass cards.
    AppPageHeader(title = "Workout Builder", subtitle = "Steady, intervals, or a pyramid")
    // Three cards stepping from all defaults, to FLOATING elevation, to FLOATING with explicit md
    // padding; each caption states the look its card is meant to have.
    AppSection(header = "Glass cards") {
        // No arguments, so padding and elevation come from AppCard's defaults.
        AppCard {
            AppText("Plain — padding 12, radius 12, no shadow", style = AppTheme.Typography.caption1, color = AppTheme.Palette.textPrimary)
        }
        AppCard(elevation = AppElevation.FLOATING) {
            AppText(".floating — radius 16, 1px hairline + soft drop shadow", style = AppTheme.Typography.caption1, color = AppTheme.Palette.textPrimary)
        }
        // Same elevation as the card above but with explicit medium padding, so any difference
        // between the two comes from the padding.
        AppCard(padding = PaddingValues(AppTheme.Spacing.md), elevation = AppElevation.FLOATING) {
            AppText("Hairline + layered drop shadow — padding 14, radius 12", style = AppTheme.Typography.caption1, color = AppTheme.Palette.textPrimary)
        }
    }

    // 3 — the two tappable button styles.
    AppSection(header = "Tappable buttons") {
        // A text glyph serves as the trailing content, and monospacedTrailing is set for that
        // glyph.
        AppRowButton(title = "Pill button", trailing = "›", monospacedTrailing = true, onClick = {})
        // The button variant with a subtitle under the title, unlike the pill above it.
        AppButtonRow(title = "Filled button", subtitle = "10×500m · steady work", onClick = {})
    }
}

/**
 * Caps labels in caption1 and caption2, then footnote lines in three label colours, then an
 * adjusted caption2 to compare with the plain ones.
 */
@Composable
private fun CapsLabelGroup() = Group("Caps labels — two tiers") {
    // Without an explicit colour, these caps lines use AppText's default colour, so only the style
    // differs between them.
    AppText("APP EVALUATION", style = AppTheme.Typography.caption1)
    AppText("MONTHLY", style = AppTheme.Typography.caption2)
    AppText("MILEAGE", style = AppTheme.Typography.caption2)
    AppText("FTP, KG, PAYLOAD — LETTERSPACING 0.4", style = AppTheme.Typography.caption2)
    AppText("secondary label colour — 60%", style = AppTheme.Typography.footnote, color = AppTheme.Palette.labelSecondary)
    AppText("tertiary label colour — 30%", style = AppTheme.Typography.footnote, color = AppTheme.Palette.labelTertiary)
    AppText("quaternary — 16%", style = AppTheme.Typography.footnote, color = AppTheme.Palette.labelQuaternary)
    // The copy keeps everything else from caption2 and overrides size (11 sp), weight (500) and
    // letter spacing (zero), so it can be set against the plain caption2 lines above.
    AppText(
        text = "APP EVALUATION",
        style = AppTheme.Typography.caption2.copy(
            fontSize = 11.sp,
            fontWeight = FontWeight(500),
            letterSpacing = 0.em,
        ),
        color = AppTheme.Palette.labelPrimary,
    )
}

/**
 * Each band is shown bare and then inside a Material Card, so its look on the page and on a card
 * surface can be compared.
 */
@Composable
private fun SectionBandGroup() = Group("SectionBand — what a card edge used to say") {
    // Passes accentBar = true explicitly.
    SectionBand("Training plan", "CONTINUE", accentBar = true) {
        AppText("PLANNED RIDE", style = AppTheme.Typography.caption2)
        AppText("Endurance", style = AppTheme.Typography.body, color = AppTheme.Palette.labelPrimary)
    }
    Card {
        // Omits accentBar, so the card version takes SectionBand's default rather than the true
        // passed to the bare one above.
        SectionBand("Training plan", "CONTINUE") {
            AppText("PLANNED RIDE", style = AppTheme.Typography.caption2)
            AppText("Endurance", style = AppTheme.Typography.body, color = AppTheme.Palette.labelPrimary)
        }
    }
    // accentBar is false here and in the card copy below; the content is the same, so only the
    // container differs.
    SectionBand("Connected sensors", "COPY CREDS", accentBar = false) {
        Row {
            // IconDisc gets the heart-rate colour, the circle style and the row size, so it lines
            // up with the body text beside it.
            IconDisc(AppSymbol.HEART, color = AppTheme.Palette.affectHeartRate, style = IconDiscStyle.CIRCLE, size = IconDiscSize.ROW)
            Spacer(Modifier.width(AppTheme.Spacing.tight))
            AppText("Coros HRM", style = AppTheme.Typography.body, color = AppTheme.Palette.labelPrimary)
        }
    }
    Card {
        SectionBand("Connected sensors", "COPY CREDS", accentBar = false) {
            Row {
                IconDisc(AppSymbol.HEART, color = AppTheme.Palette.affectHeartRate, style = IconDiscStyle.CIRCLE, size = IconDiscSize.ROW)
                Spacer(Modifier.width(AppTheme.Spacing.tight))
                AppText("Coros HRM", style = AppTheme.Typography.body, color = AppTheme.Palette.labelPrimary)
            }
        }
    }
    // A null second argument shows the band with no action text.
    SectionBand("Recording steps", null, accentBar = true) {
        AppText("Steps show automatically as they complete.", style = AppTheme.Typography.body, color = AppTheme.Palette.labelPrimary)
    }
    // A caption in the tertiary colour, placed under the bands it describes.
    AppText(
        text = "accentBar: the 18pt line + 30-60-100% ramp. Off is the contract for §5.17 — the eye has one leftward object per card, and two demotes both.",
        style = AppTheme.Typography.caption1,
        color = AppTheme.Palette.labelTertiary,
    )
}

/**
 * The first call relies on EmptyStateView's defaults for the image, action and compact mode; the
 * second sets all of them.
 */
@Composable
private fun EmptyStateGroup() = Group("EmptyStateView — hero + compact") {
    // Hero (default icon)
    EmptyStateView(
        title = "Select a Workout",
        message = "Tap a card to preview or launch it."
    )
    // Compact
    EmptyStateView(
        title = "Coming Up",
        systemImage = Lucide.CalendarCheck,
        actionTitle = "Generate",
        onAction = {},
        compact = true
    )
}

@Composable
private fun DividerAndErrorGroup() = Group("HairlineDivider + errorFootnoteOverlay") {
    HairlineDivider()
    // appCard() is chained after fillMaxWidth, so it acts on the full-width bounds.
    Card(modifier = Modifier.fillMaxWidth().appCard()) {
        AppText(
            text = "Page content sample.",
            style = AppTheme.Typography.subheadline,
            color = AppTheme.Colors.textSecondary
        )
    }
}

/**
 * TopAppBar is experimental API in Material 3, so this opt-in is needed to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NavigationBarGroup() = Group("Navigation bar") {
    // Mimic full-screen nav: title + trailing action + Done
    var lastAction by remember { mutableStateOf("(none)") }
    // lastAction starts as "(none)" and is kept by remember across recompositions. Each action
    // button overwrites it, and the card under the bar reads it, so a tap shows up as new text
    // there.
    TopAppBar(
        title = { AppText(text = "Example Page", style = AppTheme.Typography.headline) },
        actions = {
            IconButton(onClick = { lastAction = "plus" }) {
                // The content description is what accessibility services announce for this
                // icon-only button.
                AppIcon(Lucide.Plus, contentDescription = "Add bundle")
            }
            IconButton(onClick = { lastAction = "Done" }) {
                // Text inside an IconButton stands in as a text action, with headline style and
                // the red colour.
                AppText(
                    text = "Done",
                    style = AppTheme.Typography.headline,
                    color = AppTheme.Colors.red
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = AppTheme.Colors.obsidian)
    )
    // The card re-reads lastAction on every recomposition, which makes it the visible result of
    // tapping either action.
    Card(modifier = Modifier.fillMaxWidth().appCard()) {
        AppText(
            text = "Last action: $lastAction",
            style = AppTheme.Typography.caption1,
            color = AppTheme.Colors.textTertiary
        )
    }
}
