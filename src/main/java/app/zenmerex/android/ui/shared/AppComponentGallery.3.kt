package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.ui.comparison.PieceSwatch as ComparisonPieceSwatch

@Composable
private fun RampGroup() = Group("Intensity ramp — slowest to fastest (IntensityBand → bandFill)") {
    // Entries come in declaration order, so the slowest-to-fastest title holds only while
    // IntensityBand declares its bands in that order.
    for (band in IntensityBand.entries) {
        // Split and pace text are fixed so that only the band's delta, label and fill differ
        // between rows.
        val metrics = DivisionRowMetrics(
            signedDeltaSeconds = band.representativeDeltaSeconds,
            bandLabel = rampLabel(band),
            splitText = "1:40.0",
            paceText = "2:00.0/500m",
        )
        // No-op click keeps the row in its tappable styling without doing anything.
        AppDivisionRow(metrics = metrics, rampBand = band, onClick = {})
    }
}

@Composable
private fun LiveSurfaceGroup() = Group("The live surface — white on near-black, in BOTH themes") {
    AppSurface(padding = PaddingValues(AppTheme.Spacing.md), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        // The hero tile sits alone in a full-width centred column so it is centred above the two
        // tile rows.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppMetricTile(label = "Elapsed", value = "22:08", isHero = true, layout = AppMetricTileLayout.VERTICAL)
            Spacer(Modifier.height(AppTheme.Spacing.lg))
        }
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

@Composable
private fun RedesignGroup() = Group("Redesign components") {
    // 1 — the icon-in-circle settings row.
    AppSection(header = "Icon rows") {
        AppListRow(
            highlighted = false,
            icon = { AppSymbol(systemName = "square.and.arrow.up", tint = AppTheme.Palette.tintBlue) },
            title = "Settings row",
            subtitle = "Icon in a pale circle",
            trailing = { AppSymbol(systemName = "chevron.right", tint = AppTheme.Palette.labelTertiary) },
            onClick = {},
        )
        AppListRow(
            highlighted = false,
            icon = { AppSymbol(systemName = "square.and.arrow.up", tint = AppTheme.Palette.tintBlue, filled = true) },
            title = "Pre-split row",
            onClick = {},
        )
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
    AppSection(header = "Glass cards") {
        AppCard {
            AppText("Plain — padding 12, radius 12, no shadow", style = AppTheme.Typography.caption1, color = AppTheme.Palette.textPrimary)
        }
        AppCard(elevation = AppElevation.FLOATING) {
            AppText(".floating — radius 16, 1px hairline + soft drop shadow", style = AppTheme.Typography.caption1, color = AppTheme.Palette.textPrimary)
        }
        AppCard(padding = PaddingValues(AppTheme.Spacing.md), elevation = AppElevation.FLOATING) {
            AppText("Hairline + layered drop shadow — padding 14, radius 12", style = AppTheme.Typography.caption1, color = AppTheme.Palette.textPrimary)
        }
    }

    // 3 — the two tappable button styles.
    AppSection(header = "Tappable buttons") {
        AppRowButton(title = "Pill button", trailing = "›", monospacedTrailing = true, onClick = {})
        AppButtonRow(title = "Filled button", subtitle = "10×500m · steady work", onClick = {})
    }
}

@Composable
internal fun PhaseThreeRow(text: String) {
    AppText(text, style = AppTheme.Typography.footnote, color = AppTheme.Palette.labelTertiary)
}

@Composable
internal fun PieceSwatch(isFaster: Boolean = false, isFaded: Boolean = false, modifier: Modifier = Modifier) {
    // The swatch is decorative, so it is hidden from accessibility services.
    val clearSemantics = remember<SemanticsPropertyReceiver.() -> Unit> { {} }
    // An empty clearAndSetSemantics block drops the semantics of the swatch and its children and
    // sets none.
    ComparisonPieceSwatch(modifier.clearAndSetSemantics(clearSemantics), isFaster, isFaded)
}

@Composable
internal fun GalleryRow(caption: String, content: @Composable ColumnScope.() -> Unit) {
    // Content comes first and the caption below it, xs apart.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        content()
        AppText(caption, style = AppTheme.Typography.caption2, color = AppTheme.Palette.textSecondary)
    }
}

/**
 * Null fast edge means the band has no upper bound, so it reads "faster". Positive edges get an
 * explicit "+"; toInt truncates toward zero, so 2.7 → "+2", -3.5 → "-3", and -0.4 → "0".
 */
internal fun rampLabel(band: IntensityBand): String {
    val edge = band.fastEdgeOffsetSeconds ?: return "faster"
    return if (edge > 0.0) "+${edge.toInt()}" else edge.toInt().toString()
}
