package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.IntervalBar
import app.zenmerex.android.domain.WorkoutTemplate

// Sample interval pattern for the interval bar demos.
private val demoSegments = listOf(
    IntervalBar.Segment(IntensityBand.Hatched, 600.0),
    IntervalBar.Segment(IntensityBand.Lime, 300.0),
    IntervalBar.Segment(IntensityBand.Hatched, 60.0),
    IntervalBar.Segment(IntensityBand.Lime, 300.0),
    IntervalBar.Segment(IntensityBand.Hatched, 60.0),
    IntervalBar.Segment(IntensityBand.Green, 300.0),
    IntervalBar.Segment(IntensityBand.Hatched, 60.0),
    IntervalBar.Segment(IntensityBand.Orange, 300.0),
    IntervalBar.Segment(IntensityBand.Hatched, 300.0),
)

@Composable
fun AppComponentGallery(modifier: Modifier = Modifier) {
    // Built once and kept across recompositions; the interval bar and plan table demos get this
    // same instance, so both show one workout.
    val sampleTemplate = remember { galleryFiveK() }
    // Background comes before verticalScroll so it fills the viewport. Padding comes after, so it
    // sits inside the scrolling content and scrolls with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AppTheme.Palette.background)
            .verticalScroll(rememberScrollState())
            .padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.lg),
    ) {
        // Groups render top to bottom in this order, with AppTheme.Spacing.lg between each.
        TypographyGroup()
        SpacingGroup()
        ControlHeightGroup()
        RadiusGroup()
        PaletteGroup()
        RampGroup()
        LiveSurfaceGroup()
        RedesignGroup()
        IntervalBarGroup(sampleTemplate)
        CapsLabelGroup()
        SectionBandGroup()
        TagsGroup()
        ButtonsGroup()
        CardGroup()
        StatCellsGroup()
        MetricColumnsGroup()
        NumberBadgeGroup()
        IconDiscGroup()
        BannerGroup()
        EmptyStateGroup()
        DividerAndErrorGroup()
        PlanTableGroup(sampleTemplate)
        NavigationBarGroup()
        PageTwoRow()
    }
}

@Composable
private fun TypographyGroup() = Group("Typography (fixed-size metric ramp)") {
    TypeRow("title2", "Today", AppTheme.Typography.title2)
    TypeRow("headline", "Plan", AppTheme.Typography.headline)
    TypeRow("body", "Connected", AppTheme.Typography.body)
    TypeRow("caption", "Last sync 2m", AppTheme.Typography.caption)
    TypeRow("caption2", "Camp caption", AppTheme.Typography.caption2)
    TypeRow("numeric metric", "32", AppTheme.Typography.metric)
    TypeRow("numeric unit", "km/h", AppTheme.Typography.metricUnit)
}

@Composable
internal fun TypeRow(name: String, sample: String, style: TextStyle) {
    Row(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Both texts align by baseline, so a large sample like the metric style and the small
        // caption2 name share one text line instead of aligning by their tops.
        AppText(sample, style = style, modifier = Modifier.alignByBaseline())
        // The weighted spacer takes all leftover width and pushes the style name to the right
        // edge.
        Spacer(Modifier.weight(1f))
        AppText(
            name,
            color = AppTheme.Palette.labelTertiary,
            style = AppTheme.Typography.caption2,
            modifier = Modifier.alignByBaseline(),
        )
    }
}
