package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.IntervalBar

// Content of the components group: one gallery row per shared component.
private val componentsGroupContent: @Composable ColumnScope.() -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows render top to bottom in call order, each separated by AppTheme.Spacing.md, so
        // reordering these calls reorders the gallery.
        GalleryRow(
            title = "IntensityRampView — the six bands, laid flat",
            content = intensityRampDemo,
        )
        
        // Called directly rather than through GalleryRow, so no title line is added here for it.
        RailStatesGallery()

        GalleryRow(
            title = "BandChip — one band as a 5 pt strip, on a list row",
            content = bandChipStripDemo,
        )

        // Second BandChip row, set beside the strip demo above so the two presentations can be
        // compared.
        GalleryRow(
            title = "BandChip — on a row, rest is as tall as work; unplaceable beside it",
            content = bandChipRowDemo,
        )

        GalleryRow(
            title = "appRowHighlight — this is the row you are on",
            content = highlightRowDemo,
        )

        GalleryRow(
            title = "InitialsAvatar — a person, scaled with their name",
            content = initialsAvatarDemo,
        )

        GalleryRow(
            title = "WorkoutActionRowLabel — one action on a page",
            content = workoutActionDemo,
        )

        GalleryRow(
            title = "ListNoticeRow — a row that explains, not offers",
            content = listNoticeDemo,
        )

        GalleryRow(
            title = "SegmentPair — the builder's box, with any number of cells",
            content = segmentPairDemo,
        )

        GalleryRow(
            title = "PieceSwatch — the head-to-head legend, and the only one",
            content = pieceSwatchDemo,
        )

        GalleryRow(
            title = "PastResultsList — three groups, three meanings",
            content = pastResultsDemo,
        )

        GalleryRow(
            title = "TargetBandPreview — which colour this target draws",
            content = targetBandPreviewDemo,
        )
    }
}

// The demo bar on black, padded so the progress marker's overhang stays visible.
private val demoBarOnBlack: @Composable ColumnScope.() -> Unit = {
    IntervalBarView(
        segments = demoSegments,
        modifier = Modifier
            .background(Color.Black)
            .padding(vertical = AppTheme.Bar.markerOverhang),
        compact = false,
        progress = 0.65,
        showMarker = true,
    )
}

/**
 * One segment with only the hatched band, so the bar shows that band alone with no neighbouring
 * colour to compare against.
 */
private val hatchedOnlyBar: @Composable ColumnScope.() -> Unit = {
    IntervalBarView(listOf(IntervalBar.Segment(IntensityBand.Hatched, 1.0)))
}

/**
 * Same single-segment shape as the hatched bar, here for the unplaceable band on its own.
 */
private val unplaceableOnlyBar: @Composable ColumnScope.() -> Unit = {
    IntervalBarView(listOf(IntervalBar.Segment(IntensityBand.Unplaceable, 1.0)))
}

// Forty short segments, alternating red and hatched, to show a dense bar.
private val manySegmentsBar: @Composable ColumnScope.() -> Unit = {
    IntervalBarView(
        (0 until 40).map { i ->
            IntervalBar.Segment(if (i % 2 == 0) IntensityBand.Red else IntensityBand.Hatched, 30.0)
        }
    )
}
