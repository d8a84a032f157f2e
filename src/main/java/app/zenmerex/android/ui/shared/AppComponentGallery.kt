/*
 * Renders a scrollable gallery page that shows the app's design tokens and shared components with
 * fixed sample data. AppComponentGallery stacks the groups in a set order. Each Group prints an
 * uppercase caps title above a content lambda, and most of those lambdas are top-level values
 * defined further down. One WorkoutTemplate, built by galleryFiveK with fixed ids and timestamps,
 * is remembered once and passed to both the interval bar group and the plan table group.
 * SqueezingRow is a custom measure policy that fits swatch rows into the available width, and
 * RailStatesGallery feeds four offset pairs through PositionRailView and railSentence. Every
 * callback handed to the sample components is an empty lambda, so tapping them changes nothing on
 * the page.
 */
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
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import app.zenmerex.android.ui.comparison.PieceSwatch as ComparisonPieceSwatch
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.composables.icons.lucide.CalendarCheck
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.SquareStack
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.Target
import java.time.Instant
import java.util.UUID
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.ui.live.PositionRailView
import java.util.Locale
import kotlin.math.abs
import com.composables.icons.lucide.CircleCheck
import com.composables.icons.lucide.CircleUser
import com.composables.icons.lucide.Heart
import com.composables.icons.lucide.LayoutList
import com.composables.icons.lucide.RadioTower
import com.composables.icons.lucide.Settings
import com.composables.icons.lucide.Users
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.TriangleAlert
import com.composables.icons.lucide.Trophy
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.Trash
import androidx.compose.foundation.gestures.Orientation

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

/**
 * Entry point of the gallery: a single full-size column that runs each group once per composition,
 * spaced lg apart.
 */
@Composable
fun AppComponentGallery(modifier: Modifier = Modifier) {
    // remember keeps one fixture for as long as this composable stays in the composition. The
    // interval bar group and the plan table group therefore get the same template instance, and
    // galleryFiveK is not rebuilt on every recomposition.
    val sampleTemplate = remember { galleryFiveK() }
    // Background comes before verticalScroll, so it fills the visible viewport. Padding comes
    // after the scroll, so the md inset is part of the scrolled content and moves with it. Putting
    // padding before the scroll would instead pin a fixed inset around the viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AppTheme.Palette.background)
            .verticalScroll(rememberScrollState())
            .padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.lg),
    ) {
        // Tokens come first (type, spacing, control heights, radii, palette, ramp, live surface),
        // then the components. The groups share no state apart from sampleTemplate, so reordering
        // these calls only changes the order of the page.
        TypographyGroup()
        SpacingGroup()
        ControlHeightGroup()
        RadiusGroup()
        PaletteGroup()
        RampGroup()
        LiveSurfaceGroup()
        // Same remembered fixture that PlanTableGroup receives below, so the bars in both groups
        // describe the same 5000 m piece.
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
        // Only this group calls Group directly here; its content is the componentsGroupContent
        // value rather than a wrapper function.
        Group("Components", content = componentsGroupContent)
        NavigationBarGroup()
        PageTwoRow()
    }
}

@Composable
private fun TypographyGroup() = Group("Typography (fixed-size metric ramp)") {
    // Each TypeRow sets a short sample in the token's style, with the token name at the trailing
    // edge. The card added after these rows covers the number and metric styles.
    TypeRow("title2", "Today", AppTheme.Typography.title2)
    TypeRow("headline", "Plan", AppTheme.Typography.headline)
    TypeRow("body", "Connected", AppTheme.Typography.body)
    TypeRow("caption", "Last sync 2m", AppTheme.Typography.caption)
    TypeRow("caption2", "Camp caption", AppTheme.Typography.caption2)
    // typographyCard is a ColumnScope lambda, so invoking it here places its card as one more
    // child of the Group's column.
    typographyCard()
}

@Composable
internal fun TypeRow(name: String, sample: String, style: TextStyle) {
    // Both texts use alignByBaseline, so the small caption2 name sits on the sample's baseline
    // even when the sample is far larger. The weighted Spacer takes all leftover width and pushes
    // the name to the trailing edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
    ) {
        AppText(sample, style = style, modifier = Modifier.alignByBaseline())
        Spacer(Modifier.weight(1f))
        AppText(
            name,
            color = AppTheme.Palette.labelTertiary,
            style = AppTheme.Typography.caption2,
            modifier = Modifier.alignByBaseline(),
        )
    }
}

@Composable
private fun SpacingGroup() {
    // The first six rows show the sp aliases and the last two show the half steps. spacingCard
    // then lists the same values under their named sizes, so the two sets can be compared.
    Group("Spacing (sp1\u2026sp6 aliases \u00b7 xsPlus/smPlus half-steps)") {
        SpacingRow("sp1", AppTheme.Spacing.sp1)
        SpacingRow("sp2", AppTheme.Spacing.sp2)
        SpacingRow("sp3", AppTheme.Spacing.sp3)
        SpacingRow("sp4", AppTheme.Spacing.sp4)
        SpacingRow("sp5", AppTheme.Spacing.sp5)
        SpacingRow("sp6", AppTheme.Spacing.sp6)
        SpacingRow("xsPlus", AppTheme.Spacing.xsPlus)
        SpacingRow("smPlus", AppTheme.Spacing.smPlus)
        spacingCard()
    }
}

// A bar as wide as the spacing value, followed by its name and value in dp.
@Composable
private fun SpacingRow(name: String, value: Dp) {
    // The sm gap separates the bar from its label, and centring keeps a one-line label level with
    // the 14 dp bar.
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The box is exactly value wide and a fixed 14 dp tall, so its length is the spacing
        // itself drawn to scale. The half-alpha accent keeps it visible on both the card and the
        // page background.
        Box(
            Modifier
                .size(value, 14.dp)
                .background(AppTheme.Palette.accent.copy(alpha = 0.5f))
        )
        // value.value.toInt() truncates the dp amount, so a 2.5 dp token would print as 2. The
        // tnum feature selects tabular figures, so digits in successive rows line up in columns.
        AppText(
            "$name = ${value.value.toInt()}",
            style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
            color = AppTheme.Palette.textSecondary
        )
    }
}

@Composable
private fun ControlHeightGroup() {
    Group("Control heights") {
        // Three ControlBoxes share this row; each takes weight 1, so they get equal widths and
        // differ only in height.
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            ControlBox("sm", AppTheme.ControlHeight.sm)
            ControlBox("md", AppTheme.ControlHeight.md)
            ControlBox("lg", AppTheme.ControlHeight.lg)
        }
        // controlHeightRow repeats the three heights with their values in the labels and centres
        // them vertically, unlike this top-aligned row.
        controlHeightRow()
    }
}

@Composable
private fun RowScope.ControlBox(name: String, height: Dp) {
    // The same shape is used for the clip and for the border, so the fill and the hairline outline
    // follow the same corners. Clip runs before background, so the card colour does not spill past
    // the rounded edge.
    val shape = AppTheme.Shape.continuous(AppTheme.Radius.md)
    // ControlBox is a RowScope extension because weight(1f) is only available inside a Row. The
    // box is centred on its name and is exactly the given height.
    Box(
        modifier = Modifier
            .weight(1f)
            .height(height)
            .clip(shape)
            .background(AppTheme.Palette.card)
            .border(AppTheme.Spacing.hairline, AppTheme.Palette.separator, shape),
        contentAlignment = Alignment.Center
    ) { AppText(name, style = AppTheme.Typography.caption) }
}

@Composable
private fun RadiusGroup() {
    Group("Radius (card=lg \u00b7 chip=sm)") {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            // Three unlabelled 48 dp squares, clipped to the sm, md and lg radii in that order.
            // radiusRowLambda below shows the full set with labels.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(AppTheme.Shape.continuous(AppTheme.Radius.sm))
                    .background(AppTheme.Palette.card)
            )
            Box(
                Modifier
                    .size(48.dp)
                    .clip(AppTheme.Shape.continuous(AppTheme.Radius.md))
                    .background(AppTheme.Palette.card)
            )
            Box(
                Modifier
                    .size(48.dp)
                    .clip(AppTheme.Shape.continuous(AppTheme.Radius.lg))
                    .background(AppTheme.Palette.card)
            )
        }
 
        // radiusRowLambda is a ColumnScope lambda and is invoked as the group's second child,
        // under the row of squares.
        radiusRowLambda()
    }
}

@Composable
private fun PaletteGroup() {
    Group("Palette") {
        // Four unlabelled 32 dp squares. The labelled, bordered swatch rows follow in
        // swatchesLambda.
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            Box(Modifier.size(32.dp).background(AppTheme.Palette.accent))
            Box(Modifier.size(32.dp).background(AppTheme.Palette.card))
            Box(Modifier.size(32.dp).background(AppTheme.Palette.separator))
            Box(Modifier.size(32.dp).background(AppTheme.Palette.textSecondary))
        }
        // swatchesLambda draws its colours as circles through SwatchRow, so each colour appears
        // there with its name.
        swatchesLambda()
    }
}

/**
 * One-line groups like this one pass a stored content lambda to Group, which keeps the call list
 * in AppComponentGallery uniform.
 */
@Composable
private fun RampGroup() = Group("Intensity ramp — slowest to fastest (IntensityBand → bandFill)", content = rampSwatches)

@Composable
private fun LiveSurfaceGroup() = Group("The live surface — white on near-black, in BOTH themes", content = liveGroundSample)



/**
 * Placeholder text for a gallery row that has no component to show yet, drawn as a footnote in the
 * tertiary label colour. targetBandPreviewDemo uses it.
 */
@Composable
internal fun PendingComponentNote(text: String) {
    AppText(text, style = AppTheme.Typography.footnote, color = AppTheme.Palette.labelTertiary)
}

/**
 * Forwards to the comparison package's PieceSwatch. The two flags are passed by position after the
 * modifier, so their order must match that function's parameters.
 */
@Composable
internal fun PieceSwatch(isFaster: Boolean = false, isFaded: Boolean = false, modifier: Modifier = Modifier) {
    // The swatch is decorative, so it is hidden from accessibility services.
    val clearSemantics = remember<SemanticsPropertyReceiver.() -> Unit> { {} }
    // The empty receiver lambda comes from remember, so clearAndSetSemantics gets the same
    // instance on every recomposition. An empty block drops the semantics of everything inside the
    // swatch and sets none in their place.
    ComparisonPieceSwatch(modifier.clearAndSetSemantics(clearSemantics), isFaster, isFaded)
}

/**
 * Full-width column that draws the sample first and its caption below it, xs apart. Every
 * captioned entry in the components group therefore reads as the sample, then its description.
 */
@Composable
internal fun GalleryRow(caption: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        content()
        AppText(caption, style = AppTheme.Typography.caption2, color = AppTheme.Palette.textSecondary)
    }
}

/**
 * Short label for a ramp band: the band's fast-edge offset in whole seconds, or a word when the
 * band has none.
 */
internal fun rampLabel(band: IntensityBand): String {
    // A band with no fast-edge offset ends the function here through the elvis return and is
    // labelled "faster".
    val edge = band.fastEdgeOffsetSeconds ?: return "faster"
    // Positive edges get an explicit plus sign; negative ones already carry a minus from toString.
    // toInt truncates toward zero, so 4.7 gives "+4", -3.9 gives "-3", and 0.0 gives "0" with no
    // sign.
    return if (edge > 0.0) "+${edge.toInt()}" else edge.toInt().toString()
}

/**
 * Shows coloured circles with captions below them, laid out in a [SqueezingRow].
 */
@Composable
private fun SwatchRow(items: List<Pair<String, Color>>) {
    // Items sit md apart. When the row is too wide, SqueezingRow narrows the widest label columns
    // first and lets their captions wrap.
    SqueezingRow(AppTheme.Spacing.md) {
        items.forEach { (label, color) ->
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A 32 dp circle. Clip comes before the fill, and the border uses the same
                // CircleShape, so both are round. The hairline separator ring keeps colours close
                // to the page background, such as card or bg, visible.
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(color)
                        .border(AppTheme.Spacing.hairline, AppTheme.Palette.separator, CircleShape),
                )
                // CapsLabel uppercases the label, so "text1" shows as "TEXT1".
                CapsLabel(label)
            }
        }
    }
}

/**
 * Lays children in a row, vertically centred, with [spacing] between them.
 * Each child is capped at its intrinsic (unwrapped) width; when the total
 * exceeds the available width, the narrower children keep their ideal width
 * and the rest share the remaining space equally, wrapping instead of being
 * cut off.
 */
@Composable
private fun SqueezingRow(
    spacing: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // remember(spacing) keeps one MeasurePolicy per spacing value. Layout sees the same policy
    // object across recompositions and gets a new one only when spacing changes.
    val policy = remember(spacing) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                // Returning 0×0 early avoids calling maxOf on an empty array, which throws, and
                // avoids a negative gap count from size - 1.
                if (measurables.isEmpty()) return layout(0, 0) {}
                val gap = spacing.roundToPx()
                // Gaps go only between children, so n children need n - 1 gaps; four children with
                // a 16 px gap reserve 48 px.
                val totalSpacing = gap * (measurables.size - 1)
                // A child's ideal width is its max intrinsic width, the width it needs without
                // wrapping. The Int.MAX_VALUE argument is the height, so height does not constrain
                // the result.
                val idealWidths = measurables.map { it.maxIntrinsicWidth(Int.MAX_VALUE) }
                // Width left for the children after the gaps, floored at zero so an over-narrow
                // row measures children at zero instead of a negative width. With an unbounded
                // maxWidth this stays huge, and every child gets its ideal width.
                val available = (constraints.maxWidth - totalSpacing).coerceAtLeast(0)
                // Greedy fair allocation: small children keep their ideal
                // width, large ones wrap within whatever is left.
                val order = idealWidths.indices.sortedBy { idealWidths[it] }
                // remaining and remainingCount track the pool still to be shared and how many
                // children still draw on it; both shrink once per child in the loop.
                var remaining = available
                var remainingCount = measurables.size
                val placeables = arrayOfNulls<Placeable>(measurables.size)
                // Children are measured narrowest first. Example: 300 px available, ideals 50, 200
                // and 200. The first gets min(50, 300/3) = 50, leaving 250 for two. Each of the
                // others then gets min(200, 125) = 125, so the two wide ones wrap and split what
                // is left.
                for (i in order) {
                    // The even share is recomputed after every child, so width a narrow child
                    // leaves unused flows to the wider children measured after it.
                    val maxWidth = minOf(idealWidths[i], remaining / remainingCount)
                    // The new Constraints have zero minimum width and height, so a child may come
                    // out narrower than its cap. The height limit is passed down from the parent
                    // unchanged.
                    val placeable = measurables[i].measure(
                        Constraints(maxWidth = maxWidth.coerceAtLeast(0), maxHeight = constraints.maxHeight),
                    )
                    placeables[i] = placeable
                    // Subtracts the width the child actually took, not its cap, so any unused part
                    // of a share stays in the pool.
                    remaining = (remaining - placeable.width).coerceAtLeast(0)
                    remainingCount--
                }
                // The row is as tall as its tallest child. Every slot is filled by now because
                // order holds each index exactly once, which is what keeps the non-null assertions
                // from failing.
                val height = placeables.maxOf { it!!.height }
                // The reported width is the children plus the gaps, clamped into the parent's min
                // and max. Children are still placed from x = 0, so extra width forced by a larger
                // minimum lies after the last child.
                val width = (placeables.sumOf { it!!.width } + totalSpacing)
                    .coerceIn(constraints.minWidth, constraints.maxWidth)
                return layout(width, height) {
                    var x = 0
                    placeables.forEach { placeable ->
                        placeable!!
                        // Each child is centred vertically in the row height; placeRelative
                        // mirrors x in right-to-left layouts.
                        placeable.placeRelative(x, (height - placeable.height) / 2)
                        // Advances by the child's measured width plus one gap; the gap after the
                        // last child is never used.
                        x += placeable.width + gap
                    }
                }
            }
        }
    }
    // Children come in as plain composables in call order, and the policy above places them left
    // to right in that same order.
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}

@Composable
private fun BarRow(label: String, bar: @Composable ColumnScope.() -> Unit) {
    // A live-card bar with a caption under it.
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), horizontalAlignment = Alignment.Start) {
        // The bar is drawn first and the caption below it, start-aligned with a micro gap, so each
        // bar reads with its caption underneath.
        bar()
        AppText(label, style = AppTheme.Typography.caption2, color = AppTheme.Palette.labelTertiary)
    }
}

// ── 01 · caps labels ─────────────────────────────────────────────────────

@Composable
private fun CapsLabelGroup() = Group("Caps labels — two tiers", content = labelsCardSample)

// ── 02 · section mark ────────────────────────────────────────────────────

@Composable
private fun SectionBandGroup() = Group("SectionBand — what a card edge used to say", content = sectionBandsSample)

// ── 03 · chips ───────────────────────────────────────────────────────────

@Composable
private fun TagsGroup() = Group("Tags", content = tagRowPreview)

/**
 * Content is ButtonLadderGallery, wrapped in buttonLadderPreview so it fits Group's ColumnScope
 * content type.
 */
@Composable
private fun ButtonsGroup() = Group("Buttons — the ladder (round 5)", content = buttonLadderPreview)

@Composable
private fun CardGroup() = Group("Card + CardHeader", content = cardWithHeaderPreview)

/**
 * statRowPreview puts four equal-width StatCells in one card with no horizontal padding.
 */
@Composable
private fun StatCellsGroup() = Group("StatCell (top bar · totals strip · summary)", content = statRowPreview)

@Composable
private fun MetricColumnsGroup() = Group("MetricColumn (live cards)", content = metricColumnsPreview)

/**
 * The badge row mixes filled, outline, done and skipped styles on the work, rest and secondary
 * colours.
 */
@Composable
private fun NumberBadgeGroup() = Group("NumberBadge (filled = done/current · outline = upcoming · done · skipped)", content = numberBadgesPreview)

@Composable
private fun IconDiscGroup() = Group("IconDisc", content = iconRowContent)

@Composable
private fun BannerGroup() = Group("Status banner", content = statusBannersContent)

@Composable
private fun EmptyStateGroup() = Group("EmptyStateView — hero + compact", content = emptyStatesContent)

/**
 * Shows both divider orientations and a box carrying an error footnote overlay in one card.
 */
@Composable
private fun DividerAndErrorGroup() = Group("HairlineDivider + errorFootnoteOverlay", content = dividerAndErrorPreview)

/**
 * One card holding the template title, its plan table and its interval bar, stacked sm apart.
 */
@Composable
private fun PlanTableGroup(sampleTemplate: WorkoutTemplate) = Group("Plan table + interval bar") {
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)
    ) {
        AppText(
            text = sampleTemplate.title,
            style = AppTheme.Typography.headline,
        )
        // WorkoutPlanTable and IntervalBarView below receive the same template, so the table rows
        // and the bar describe the same piece.
        WorkoutPlanTable(template = sampleTemplate)
        // The 5 km time is a literal here and is not derived from sampleTemplate.
        IntervalBarView(template = sampleTemplate, pb5kSeconds = 1080)
    }
}

@Composable
private fun NavigationBarGroup() = Group("Navigation bar", content = navigationBarsPreview)

/**
 * Hint row pointing to the gallery's next page.
 */
@Composable
private fun PageTwoRow() = Row(
    modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = AppTheme.ControlHeight.tap),
    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    verticalAlignment = Alignment.CenterVertically
) {
    // The icon has no content description because the text beside it carries the meaning. Icon and
    // text share the subheadline SemiBold style so they read as one label, and the row's minimum
    // tap height gives it a full touch-sized line.
    AppIcon(
        vector = Lucide.SquareStack,
        contentDescription = null,
        font = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold)
    )
    AppText(
        text = "Rows, pages and pickers →",
        style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold)
    )
}

/**
 * Every gallery group goes through here: an uppercase title above the content, xs apart. The
 * content runs in ColumnScope, so it can use Column modifiers such as weight.
 */
@Composable
private fun Group(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        CapsLabel(title)
        content()
    }
}

/**
 * Kotlin's uppercase() uses locale-invariant rules, so titles come out the same on any device
 * language. Modifier, style and colour are passed to AppText by position.
 */
@Composable
private fun CapsLabel(text: String, color: Color = AppTheme.Palette.textSecondary, modifier: Modifier = Modifier) =
    AppText(text.uppercase(), modifier, AppTheme.Typography.capsLabel, color)

// -----------------------------------------------------------------------------
// Fixtures
// -----------------------------------------------------------------------------

fun galleryFiveK(): WorkoutTemplate = WorkoutTemplate(
    id = UUID.fromString("0E7A1E55-B0DE-0000-0000-000000005000"),
    title = "5000 m test",
    ergType = ErgType.Rower,
    blocks = listOf(
        Block(
            id = UUID.fromString("0E7A1E55-B10C-0000-0000-000000005000"),
            repeatCount = 1,
            entries = listOf(
                BlockEntry.Work(
                    id = UUID.fromString("0E7A1E55-E27C-0000-0000-000000005000"),
                    target = Target.PaceRelativeTo5k(offsetSeconds = 0),
                    duration = Duration.Distance(meters = 5_000),
                ),
            ),
        ),
    ),
    createdAt = Instant.EPOCH,
    updatedAt = Instant.EPOCH,
)

/**
 * Default pace for RailStatesGallery, handed on to PositionRailView as pace5kSecondsPer500m.
 */
private const val GalleryPace5k: Double = 108.0

/**
 * Four RailState panels share one pace and a target of 0 or none. Their actual offsets are picked
 * so each lands in a different branch of railSentence.
 */
@Composable
fun RailStatesGallery(pace5k: Double = GalleryPace5k) {
    Column(
        modifier = Modifier.fillMaxWidth().appGround().padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
    ) {
        // Delta -1.4 is below zero and outside the ±0.5 band, so railSentence returns "1.4 s
        // harder than asked".
        RailState(
            title = "Harder than asked",
            pace5k = pace5k,
            targetDelta5k = 0.0,
            actualDelta5k = -1.4,
        )
        // Delta 0.1 is inside the ±0.5 band, so the sentence is "on target".
        RailState(
            title = "On target",
            pace5k = pace5k,
            targetDelta5k = 0.0,
            actualDelta5k = 0.1,
        )
        // Delta 4.0 gives "4.0 s easier than asked"; the one decimal comes from the %.1f format.
        RailState(
            title = "Easier than asked",
            pace5k = pace5k,
            targetDelta5k = 0.0,
            actualDelta5k = 4.0,
        )
        // A null target makes railSentence return "no target" and drops the target text from the
        // header line.
        RailState(
            title = "No target",
            pace5k = pace5k,
            targetDelta5k = null,
            actualDelta5k = 1.2,
        )
    }
}

/**
 * One rail state as a bordered panel: title and paces on top, the rail in the middle, and the pace
 * and sentence below.
 */
@Composable
private fun RailState(title: String, pace5k: Double, targetDelta5k: Double?, actualDelta5k: Double) {
    // The same panel-radius shape is used for the clip and the border, so the fill and the outline
    // share corners.
    val shape = AppTheme.Shape.continuous(AppTheme.Radius.panel)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(AppTheme.Palette.surface)
            .border(AppTheme.Spacing.hairline, AppTheme.Palette.containerBorder, shape)
            .padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            AppText(
                text = title,
                modifier = Modifier.weight(1f),
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.Bold),
            )
            // The shown pace is the base pace plus the actual offset. With 108.0 and -1.4, the
            // value passed to formatTenths is 106.6.
            val pace = "ø " + PaceMath.formatTenths(pace5k + actualDelta5k)
            // With a target, the text reads "target", the formatted target pace, a middle dot,
            // then the actual pace. With null, let is skipped and the elvis leaves the actual pace
            // alone.
            val trailing = targetDelta5k?.let { "target ${PaceMath.formatTenths(pace5k + it)} · $pace" } ?: pace
            AppText(trailing, style = AppTheme.Typography.caption, color = AppTheme.Palette.inkFaint)
        }
        // The rail gets the raw offsets and the base pace; a null target is passed through as
        // null.
        PositionRailView(
            targetOffset = targetDelta5k,
            actualOffset = actualDelta5k,
            pace5kSecondsPer500m = pace5k,
        )
        Row(verticalAlignment = Alignment.Top) {
            // Repeats the header's actual pace, taking the remaining width so the sentence on the
            // right keeps its natural size.
            AppText(
                "ø this rep " + PaceMath.formatTenths(pace5k + actualDelta5k),
                modifier = Modifier.weight(1f),
                style = AppTheme.Typography.footnote,
                color = AppTheme.Palette.inkMuted,
            )
            // railSentence compares the same two offsets that the rail above draws.
            AppText(
                railSentence(targetDelta5k, actualDelta5k),
                style = AppTheme.Typography.footnote,
                color = AppTheme.Palette.inkMuted,
            )
        }
    }
}

// Describes the actual delta against the target; an actual below the target reads as harder.
private fun railSentence(targetDelta5k: Double?, actualDelta5k: Double): String {
    // A null target ends the function here with "no target".
    val target = targetDelta5k ?: return "no target"
    // Negative delta means an actual offset below the target, which the code words as harder;
    // positive means easier.
    val delta = actualDelta5k - target
    // The band is exclusive: 0.1 counts as on target, but exactly 0.5 falls to the else branch and
    // reads "0.5 s easier than asked".
    return if (abs(delta) < 0.5) {
        "on target"
    } else {
        // Locale.ROOT keeps a dot as the decimal mark on any device. The absolute value is
        // formatted, so -1.4 prints as "1.4" and the sign is carried by the words.
        val seconds = String.format(Locale.ROOT, "%.1f", Math.abs(delta))
        if (delta < 0) "$seconds s harder than asked" else "$seconds s easier than asked"
    }
}

// Content of the components group: one gallery row per shared component.
private val componentsGroupContent: @Composable ColumnScope.() -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each entry is a GalleryRow, with the stored demo lambda as content and the caption below
        // it; the entries are md apart.
        GalleryRow(
            caption = "IntensityRampView — the six bands, laid flat",
            content = intensityRampDemo,
        )
        
        // The rail states sit in this column without a GalleryRow, so they have no caption line of
        // their own.
        RailStatesGallery()

        GalleryRow(
            caption = "BandChip — one band as a 5 pt strip, on a list row",
            content = bandChipStripDemo,
        )

        GalleryRow(
            caption = "BandChip — on a row, rest is as tall as work; unplaceable beside it",
            content = bandChipRowDemo,
        )

        GalleryRow(
            caption = "appRowHighlight — this is the row you are on",
            content = highlightRowDemo,
        )

        GalleryRow(
            caption = "InitialsAvatar — a person, scaled with their name",
            content = initialsAvatarDemo,
        )

        GalleryRow(
            caption = "WorkoutActionRowLabel — one action on a page",
            content = workoutActionDemo,
        )

        GalleryRow(
            caption = "ListNoticeRow — a row that explains, not offers",
            content = listNoticeDemo,
        )

        GalleryRow(
            caption = "SegmentPair — the builder's box, with any number of cells",
            content = segmentPairDemo,
        )

        GalleryRow(
            caption = "PieceSwatch — the head-to-head legend, and the only one",
            content = pieceSwatchDemo,
        )

        GalleryRow(
            caption = "PastResultsList — three groups, three meanings",
            content = pastResultsDemo,
        )

        GalleryRow(
            caption = "TargetBandPreview — which colour this target draws",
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
        channel = false,
        marker = 0.65,
        dimAhead = true,
    )
}

/**
 * A bar made of one Hatched segment only.
 */
private val hatchedOnlyBar: @Composable ColumnScope.() -> Unit = {
    IntervalBarView(listOf(IntervalBar.Segment(IntensityBand.Hatched, 1.0)))
}

/**
 * A bar made of one Unplaceable segment only.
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

/**
 * Five bars, each captioned by BarRow: the template bar with its time scale, then the stored demo
 * bars.
 */
@Composable
private fun IntervalBarGroup(sampleTemplate: WorkoutTemplate) {
    Group("Interval bar — one component, two homes") {
        androidx.compose.foundation.layout.Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            // Bar and time scale share a micro-spaced column and the same template and 1080 value,
            // so the scale labels the same bar that is drawn above it.
            BarRow("on white · channel, with the scale that labels it") {
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                ) {
                    // 1080 s over 5000 m is ten 500 m splits at 108 s each, the same figure as
                    // GalleryPace5k used by the rail states.
                    IntervalBarView(sampleTemplate, 1080)
                    BarTimeScale(sampleTemplate, pb5kSeconds = 1080)
                }
            }
            // demoBarOnBlack uses demoSegments, whose nine durations add up to 2280.0.
            BarRow("live · no channel, marker mid-rep, dim ahead", demoBarOnBlack)
            BarRow("nothing written · a rest, a warm-up, an unparsed import", hatchedOnlyBar)
            BarRow("unplaceable · a fixed 250 W with no 5 km benchmark", unplaceableOnlyBar)
            // i % 2 == 0 picks Red for even indices, so the 40 segments are 20 Red and 20 Hatched,
            // each 30.0 long, matching the "20 × 30 s" caption.
            BarRow("dense · 20 × 30 s, every step still drawn", manySegmentsBar)
        }
    }
}

// Composable content lambdas of the component gallery: the typography card, the spacing card
// and the control-height row.
// The members they use, declared in AppComponentGallery.kt:
//   fun TypeRow(label: String, sample: String, style: TextStyle)
//   fun SpacingRow(label: String, size: Dp)
//   fun RowScope.ControlBox(label: String, height: Dp)
internal val typographyCard: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        // The number in each name is display text only; the row's style comes from the third
        // argument.
        TypeRow("heroNumber 96", "0:42", AppTheme.Typography.heroNumber)
        TypeRow("bigNumber 60", "1:58", AppTheme.Typography.bigNumber)
        TypeRow("metricValueHero 30", "245", AppTheme.Typography.metricValueHero)
        TypeRow("cardTitle 22", "150W · 4:00", AppTheme.Typography.cardTitle)
        TypeRow("metricValue 18", "1:58.4", AppTheme.Typography.metricValue)
        TypeRow("metricSub 16", "⌀ 148", AppTheme.Typography.metricSub)
        TypeRow("metricCaption 11", "+4 W", AppTheme.Typography.metricCaption)
        TypeRow("metricLabel 10", "AVG HR", AppTheme.Typography.metricLabel)
        TypeRow("bodyEmphasized", "Body emphasized", AppTheme.Typography.bodyEmphasized)
    }
}

internal val spacingCard: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus),
    ) {
        // Rows run from micro up to xl with the half steps between, each naming both its size and
        // its sp alias. microPlus spacing keeps the bars close together.
        SpacingRow("micro / sp1", AppTheme.Spacing.micro)
        SpacingRow("xs / sp2", AppTheme.Spacing.xs)
        SpacingRow("xsPlus", AppTheme.Spacing.xsPlus)
        SpacingRow("sm / sp3", AppTheme.Spacing.sm)
        SpacingRow("smPlus", AppTheme.Spacing.smPlus)
        SpacingRow("md / sp4", AppTheme.Spacing.md)
        SpacingRow("lg / sp5", AppTheme.Spacing.lg)
        SpacingRow("xl / sp6", AppTheme.Spacing.xl)
    }
}

internal val controlHeightRow: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Centred vertical alignment lines up boxes of different heights on their middles; the
        // numbers in the labels are text only.
        ControlBox("sm 30", AppTheme.ControlHeight.sm)
        ControlBox("md 38", AppTheme.ControlHeight.md)
        ControlBox("lg 46", AppTheme.ControlHeight.lg)
    }
}

/** The colour ramp table: chip + label for each band. */
private val bandChipStripDemo: @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One chip per band in colourRamp order, each followed by rampLabel's text, so the strip
        // reads from the first ramp band to the last.
        IntensityBand.colourRamp.forEach { band ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Default chip size here, unlike the plan-sized chips in bandChipRowDemo.
                BandChip(band)
                AppText(rampLabel(band), style = AppTheme.Typography.caption2)
            }
        }
    }
}

/** Plan-sized chips for the orange, hatched and unplaceable bands. */
private val bandChipRowDemo: @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Three bands at plan chip size, top-aligned so chips of the same height start on one
        // line.
        listOf(IntensityBand.Orange, IntensityBand.Hatched, IntensityBand.Unplaceable).forEach { band ->
            BandChip(
                band,
                height = AppTheme.Control.planChipHeight,
                width = AppTheme.Control.planChipWidth,
            )
        }
    }
}

// Composable lambdas for the app component gallery: the icon row, the status banners,
// the create-workout button and the empty-state views.
val iconRowContent: @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The first disc uses defaults; the others override opacity, size, icon font, background
        // and icon colour one at a time.
        IconDisc(Lucide.Heart, tint = AppTheme.Palette.heart)
        IconDisc(Lucide.RadioTower, tint = AppTheme.Palette.live, backgroundOpacity = 0.22f)
        IconDisc(Lucide.Settings, size = 32.dp, tint = AppTheme.Palette.textSecondary)
        IconDisc(Lucide.CircleUser, size = 38.dp, tint = AppTheme.Palette.live, iconFont = AppTheme.Typography.title3)
        IconDisc(Lucide.RadioTower, size = 40.dp, background = AppTheme.Palette.cardInner, iconColor = AppTheme.Palette.textSecondary)
    }
}
val statusBannersContent: @Composable ColumnScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        // The Ready banner gets an explicit icon, while the Working banner is left on its default.
        StatusBanner(StatusTone.Ready, "Ready — pull to begin", icon = Lucide.CircleCheck)
        StatusBanner(StatusTone.Working, "Loading workout onto the erg…")
    }
}
/**
 * Create button with an empty onClick, passed as the first empty state's call to action.
 */
val createWorkoutButton: @Composable () -> Unit = {
    AppButton("Create workout", onClick = {}, variant = ButtonVariant.Primary)
}
val emptyStatesContent: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.lg), horizontalAlignment = Alignment.CenterHorizontally) {
        // The hero form, with the create button as its call to action.
        EmptyStateView(
            Lucide.LayoutList,
            "No workouts yet",
            "Tap + to design a new interval workout.",
            cta = createWorkoutButton,
        )
        // Unlike the first view, this one spans the full width and is drawn as a card with
        // vertical padding.
        EmptyStateView(
            Lucide.Users,
            "You're not in any clubs yet.",
            "Join with a club code.",
            modifier = Modifier.fillMaxWidth().appCard(0.dp).padding(vertical = AppTheme.Spacing.md),
        )
    }
}


// Two gallery sample lambdas from AppComponentGallery.kt: a live session panel column
// and a single intensity ramp row.
private val liveGroundSample: @Composable ColumnScope.() -> Unit = {
  Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
    // Clip runs before liveGround, so the dark panel has rounded card corners. Everything inside
    // uses the live ink colours.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .clip(AppTheme.Shape.continuous(AppTheme.Radius.card))
        .background(AppTheme.Palette.liveGround)
        .padding(AppTheme.Spacing.sm),
      verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
      // The large sample value in heroPair, set in the live value ink.
      AppText(text = "2:04", style = AppTheme.Typography.heroPair, color = AppTheme.Palette.liveValueInk)
      CapsLabel(text = "VALUE INK · WHITE 92 %", color = AppTheme.Palette.liveLabelInk)
      // A full-width box one hairline tall, filled with liveHairline, serves as the divider.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .height(AppTheme.Spacing.hairline)
          .background(AppTheme.Palette.liveHairline)
      )
      CapsLabel(text = "LABEL INK · WHITE 45 %  ·  HAIRLINE · WHITE 9 %", color = AppTheme.Palette.liveLabelInk)
      // Inner panel with md corners and livePanelFill, xs padding around its label.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .clip(AppTheme.Shape.continuous(AppTheme.Radius.md))
          .background(AppTheme.Palette.livePanelFill)
          .padding(AppTheme.Spacing.xs)
      ) {
        CapsLabel(text = "PANEL · WHITE 5.5 %", color = AppTheme.Palette.liveLabelInk)
      }
    }
    // This caption sits outside the dark panel and uses the normal secondary text colour.
    AppText(text = "The ground is a per-surface decision, not a per-theme one — the same rule the bar's channel and the erg dock already follow. LiveSessionScreen paints it and resolves its subtree dark.", style = AppTheme.Typography.caption2, color = AppTheme.Palette.textSecondary)
  }
}
/**
 * Draws the ramp view with all its defaults.
 */
private val intensityRampDemo: @Composable ColumnScope.() -> Unit = {
  IntensityRampView()
}

// Gallery row content: list notice rows in their plain, selected and indicator forms.
internal val listNoticeDemo: @Composable ColumnScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            // Plain form, with no flags set.
            ListNoticeRow(
                "These are the standard pieces.",
                "Row one and it starts learning your paces.",
            )

            // This row differs from the first only by tinted, so the two can be compared
            // directly.
            ListNoticeRow(
                "What makes it count.",
                "Finish every rep, on a RowErg.",
                tinted = true,
            )

            // The third form sets leadsSomewhere instead of tinted.
            ListNoticeRow(
                "You have done this piece before",
                "See every one you have rowed, in the context it was rowed in.",
                leadsSomewhere = true,
            )
        }
    }

// Gallery row content: a segmented pair with a toggle, above a list-based segmented pair.
internal val segmentPairDemo: @Composable ColumnScope.() -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            // The two-option SegmentPair sits at the start, and a weighted Spacer pushes the
            // toggle to the end of the row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The options are already display strings, so the label lambda returns them
                // unchanged. The no-op onSelectionChange keeps "Pace" selected no matter what is tapped.
                SegmentPair(
                    a = "Pace",
                    b = "Power",
                    label = { it },
                    selection = "Pace",
                    onSelectionChange = {},
                    accessibilityName = "Metric",
                )
                // Takes all leftover width, so the toggle ends up at the trailing edge.
                Spacer(modifier = Modifier.weight(1f))
                SegmentToggle(isOn = true, onToggle = {}, label = "average")
            }

            // The list form with three options and "spm" selected; the empty change handler keeps
            // that selection fixed.
            SegmentPair(
                options = listOf("None", "♥", "spm"),
                label = { it },
                selection = "spm",
                onSelectionChange = {},
                accessibilityName = "Second pane",
            )
        }
    }

// Gallery group: the intensity band colour ramp, the fixed band colours and a caption.
internal val rampSwatches: @Composable (ColumnScope.() -> Unit) = @Composable {
    // Two swatch rows and a caption, sm apart.
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        modifier = Modifier
    ) {
        // One circle per ramp band, in colourRamp order. The label comes from rampLabel and the
        // fill from bandFill(band.token()).
        SwatchRow(
            items = IntensityBand.colourRamp.map { band ->
                rampLabel(band) to AppTheme.Palette.bandFill(band.token())
            },
        )
        // Fixed bar colours that are not ramp bands: hatch, unplaceable, channel and highlight.
        SwatchRow(
            items = listOf(
                "hatch" to AppTheme.Palette.bandHatch,
                "unplaced" to AppTheme.Palette.bandUnplaceable,
                "channel" to AppTheme.Palette.barChannel,
                "lit" to AppTheme.Palette.bandHighlight,
            ),
        )
        AppText(
            text = "Seconds per 500 m against your 5 km pace. The two greys are different sentences: " +
                "grey is an easy step, unplaced is a fixed watt with no best to measure it against.",
            color = AppTheme.Palette.textSecondary,
            style = AppTheme.Typography.caption2,
        )
    }
}

// ComposableSingletons holder for the app component gallery.
// It holds the cached composable lambdas for the gallery rows: the swatch row, the
// history preview row, and the pending-component note for the target band preview.
val pieceSwatchDemo : @Composable() (ColumnScope.() -> Unit) = {
  Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.lg), verticalAlignment = Alignment.Top) {
    // Two columns of equal weight, so both legend entries get half the width.
    Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), horizontalAlignment = Alignment.Start) {
      AppText(text = "This piece \u00b7 faster", style = AppTheme.Typography.caption2, color = AppTheme.Palette.textSecondary)
      // Only this swatch is the faster one, so the two states sit side by side.
      PieceSwatch(isFaster = true)
    }
    Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), horizontalAlignment = Alignment.Start) {
      AppText(text = "Against", style = AppTheme.Typography.caption2, color = AppTheme.Palette.textSecondary)
      // Default flags: neither faster nor faded.
      PieceSwatch()
    }
  }
}

/**
 * Three results, one per group (New, Imported, Rowed), so each group's styling shows at once;
 * ids 1 and 2 are picked and id 3 is not, showing both states. The pick callback does
 * nothing, so taps leave the preview unchanged.
 */
val pastResultsDemo : @Composable() (ColumnScope.() -> Unit) = {
  val preview = HistoryPreview(results = listOf(PastResult(logbookId = 1, date = "2026-03-13 07:44:40", distanceMeters = 9771.0, elapsedSeconds = 2960.0, ergType = "skierg", group = PastResultGroup.New), PastResult(logbookId = 2, date = "2025-11-10 19:28:30", distanceMeters = 12037.0, elapsedSeconds = 3625.0, ergType = "skierg", group = PastResultGroup.Imported), PastResult(logbookId = 3, date = "2026-02-11 18:11:21", distanceMeters = 7625.0, elapsedSeconds = 1735.0, ergType = "skierg", group = PastResultGroup.Rowed)))
  PastResultsList(preview = preview, false, picked = setOf(1, 2), onPickedChange = { })
}

/**
 * No component yet, so the row shows a placeholder note.
 */
val targetBandPreviewDemo : @Composable() (ColumnScope.() -> Unit) = {
  PendingComponentNote(text = "TargetBandPreview arrives with the builder in phase 3.")
}

// Preview lambdas for the app component gallery,
// covering tags, a button ladder, a toggle, a card with a header, and a stat row.

private val tagRowPreview: @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One tag per kind, with the default Neutral first; the success and error tags also carry
        // icons.
        AppTag("Neutral")
        AppTag("You", kind = TagKind.Accent)
        AppTag("Synced", kind = TagKind.Success, icon = Lucide.Check)
        AppTag("Failed", kind = TagKind.Error, icon = Lucide.TriangleAlert)
    }
}

/**
 * Adapts ButtonLadderGallery to the ColumnScope content type that Group expects.
 */
private val buttonLadderPreview: @Composable ColumnScope.() -> Unit = {
    ButtonLadderGallery()
}

// Always-on toggle with a no-op change handler, shown as the card header's trailing slot.
private val trailingTogglePreview: @Composable () -> Unit = {
    AppToggle(true, {})
}

/**
 * Card chrome from appCard, holding a header and one line of explanation, sm apart.
 */
private val cardWithHeaderPreview: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // The trailing slot takes trailingTogglePreview, an always-on toggle.
        CardHeader(
            icon = Lucide.Trophy,
            title = "Card title",
            iconTint = AppTheme.Palette.accent,
            trailing = trailingTogglePreview,
        )
        AppText(
            text = "Standard card chrome via .appCard(); header via CardHeader(icon:title:trailing:).",
            color = AppTheme.Palette.textSecondary,
            style = AppTheme.Typography.subheadline,
        )
    }
}

/**
 * appCard(0.dp) drops the card padding, and vertical padding is then added back, so the cells run
 * edge to edge horizontally.
 */
private val statRowPreview: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .appCard(0.dp)
            .padding(vertical = AppTheme.Spacing.xs),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each of the four cells has weight 1, so each takes a quarter of the row.
        StatCell("ELAPSED", "12:34", modifier = Modifier.weight(1f))
        // PAUSED is the only cell with a warning-coloured label and a secondary-coloured value.
        StatCell("PAUSED", "8:21", valueColor = AppTheme.Palette.textSecondary, labelColor = AppTheme.Palette.warning, modifier = Modifier.weight(1f))
        StatCell("AVG HR", "148", valueColor = AppTheme.Palette.heart, modifier = Modifier.weight(1f))
        StatCell("DIST m", "2 450", modifier = Modifier.weight(1f))
    }
}

/**
 * One labelled box per radius token, xsPlus apart.
 */
val radiusRowLambda: @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The numbers in these labels are text only; the shape comes from the paired Radius token.
        listOf(
            "inner 6" to AppTheme.Radius.inner,
            "sm 8" to AppTheme.Radius.sm,
            "md 10" to AppTheme.Radius.md,
            "lg 14" to AppTheme.Radius.lg,
            "pill" to AppTheme.Radius.pill,
        ).forEach { (label, radius) ->
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val shape = AppTheme.Shape.continuous(radius)
                // The 56×40 box is wider than tall, so the pill radius shows as a capsule rather
                // than a circle.
                Box(
                    Modifier
                        .size(56.dp, 40.dp)
                        .clip(shape)
                        .background(AppTheme.Palette.cardInner),
                )
                CapsLabel(label)
            }
        }
    }
}

/**
 * Four SwatchRows, sm apart: bars and accents, status and diff colours, surfaces, then text and
 * background.
 */
val swatchesLambda: @Composable ColumnScope.() -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Five circles per row; SqueezingRow narrows the label columns if they do not fit.
        SwatchRow(
            listOf(
                "work" to AppTheme.Palette.work,
                "rest" to AppTheme.Palette.rest,
                "heart" to AppTheme.Palette.heart,
                "live" to AppTheme.Palette.live,
                "accent" to AppTheme.Palette.accent,
            ),
        )
        SwatchRow(
            listOf(
                "success" to AppTheme.Palette.success,
                "error" to AppTheme.Palette.error,
                "warning" to AppTheme.Palette.warning,
                "diffGood" to AppTheme.Palette.diffGood,
                "diffBad" to AppTheme.Palette.diffBad,
            ),
        )
        SwatchRow(
            listOf(
                "bnrReady" to AppTheme.Palette.bannerReady,
                "bnrWork" to AppTheme.Palette.bannerWorking,
                "card" to AppTheme.Palette.card,
                "cardInner" to AppTheme.Palette.cardInner,
                "separator" to AppTheme.Palette.separator,
            ),
        )
        SwatchRow(
            listOf(
                "text1" to AppTheme.Palette.textPrimary,
                "text2" to AppTheme.Palette.textSecondary,
                "text3" to AppTheme.Palette.textTertiary,
                "bg" to AppTheme.Palette.background,
            ),
        )
    }
}

// Composable lambdas used by the app component gallery: the highlighted rows, the avatar row
// and the workout action labels.

// --- Row ---
private val highlightRowDemo: @Composable ColumnScope.() -> Unit = { ->
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appListBand(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Dividers go only before rows after the first, so there is none above the top row. Only
        // index 1 turns the highlight on.
        listOf("A row like any other.", "The one you are on.", "And another after it.").forEachIndexed { index, it ->
            if (index > 0) HairlineDivider(AppTheme.Palette.separator)
            // Each row gets the row press style with an empty action.
            val press = AppPress.Row
            // Highlight and press come before padding, so both cover the whole padded row and not
            // just the text.
            AppText(
                text = it,
                modifier = Modifier
                    .fillMaxWidth()
                    .appRowHighlight(on = (index == 1))
                    .appPress(press) {}
                    .padding(AppTheme.Spacing.md),
            )
        }
    }
}

private val initialsAvatarDemo: @Composable ColumnScope.() -> Unit =
    @Composable {
        // Two avatars, sm apart and vertically centred.
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One avatar keeps the default tint and one takes the live colour, so both forms
            // appear side by side.
            InitialsAvatar(name = "Jonas Berglund")
            // The only avatar that overrides the tint, using the live colour.
            InitialsAvatar(name = "Anna", tint = AppTheme.Palette.live)
        }
    }

private val workoutActionDemo: @Composable ColumnScope.() -> Unit =
    @Composable {
        // Two action labels separated by a system divider.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            WorkoutActionRowLabel(
                icon = Lucide.Copy,
                title = "Duplicate",
            )
            SystemDivider()
            // destructive is set only on the delete action.
            WorkoutActionRowLabel(
                icon = Lucide.Trash,
                title = "Delete",
                destructive = true,
            )
        }
    }


// Composable lambdas of the component gallery: a card with a row of metric
// columns, and a row of number badges in their different styles.
private val metricColumnsPreview: @Composable ColumnScope.() -> Unit = {
  Column(
    modifier = Modifier.fillMaxWidth().appCard().padding(AppTheme.Spacing.sm),
    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    horizontalAlignment = Alignment.Start
  ) {
    // Four columns, each with weight 1, so each gets a quarter of the card width.
    Row(modifier = Modifier.fillMaxWidth()) {
      // The only column with its sub line in diffGood.
      MetricColumn(label = "⌀ POWER", value = "245", sub = "+4", modifier = Modifier.weight(1f), subColor = AppTheme.Palette.diffGood)
      // This column passes its arguments by position: label, value, sub, then a heart-coloured
      // fourth argument.
      MetricColumn("HR", "152", "⌀ 148", AppTheme.Palette.heart, modifier = Modifier.weight(1f))
      MetricColumn(label = "DISTANCE", value = "1240", modifier = Modifier.weight(1f))
      MetricColumn(label = "⌀ SPM", value = "24", modifier = Modifier.weight(1f))
    }
  }
}

private val numberBadgesPreview: @Composable ColumnScope.() -> Unit = {
  Row(
    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Filled is the default style: badges 1 and 2 use work and rest.
    NumberBadge(1, AppTheme.Palette.work)
    NumberBadge(2, AppTheme.Palette.rest)
    NumberBadge(3, AppTheme.Palette.work, style = NumberBadgeStyle.Outline)
    NumberBadge(4, AppTheme.Palette.rest, style = NumberBadgeStyle.Outline)
    // The last three badges share the secondary colour, so only their styles differ.
    NumberBadge(2, AppTheme.Palette.textSecondary, style = NumberBadgeStyle.Outline)
    NumberBadge(3, AppTheme.Palette.textSecondary, style = NumberBadgeStyle.Done)
    NumberBadge(4, AppTheme.Palette.textSecondary, style = NumberBadgeStyle.Skipped)
  }
}

// Composable lambdas for the app component gallery: a card with a split row
// and an error footnote, plus the cancel and done app bar buttons.
private val dividerAndErrorPreview: @Composable ColumnScope.() -> Unit = {
  Column(
    modifier = Modifier.fillMaxWidth().appCard(),
    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
  ) {
    // The fixed 40 dp height gives the vertical divider a bounded height to span.
    Row(
      modifier = Modifier.fillMaxWidth().height(40.dp),
      horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Box(
        modifier = Modifier.weight(1f),
        contentAlignment = Alignment.Center,
      ) {
        AppText("Left")
      }
      // Sits between two weight-1 boxes, so it lands in the middle of the row.
      HairlineDivider(axis = Orientation.Vertical)
      Box(
        modifier = Modifier.weight(1f),
        contentAlignment = Alignment.Center,
      ) {
        AppText("Right")
      }
    }
    // Default orientation, a horizontal line under the split row.
    HairlineDivider()
    // An otherwise empty 44 dp box that exists only to carry the error footnote overlay.
    Box(
      modifier = Modifier.fillMaxWidth().height(44.dp)
          .errorFootnoteOverlay("Failed to load: server unreachable"),
    )
  }
}

/**
 * A word button with an empty onClick, used as a leading slot.
 */
private val cancelBarButton: @Composable () -> Unit = {
  AppBarButton(
    word = "Cancel",
    onClick = {
    },
  )
}

/**
 * A word button with an empty onClick, used as a trailing slot.
 */
private val doneBarButton: @Composable () -> Unit = {
  AppBarButton(
    word = "Done",
    onClick = {
    },
  )
}

/**
 * An icon button rather than a word, with label text passed alongside the icon.
 */
val addBarButton: @Composable () -> Unit =
    @Composable {
        AppBarButton(
            icon = Lucide.Plus,
            label = "Add a workout",
            onClick = {},
        )
    }

val navigationBarsPreview: @Composable ColumnScope.() -> Unit =
    @Composable {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            // The three bars cover both slots filled, trailing only, and no slots with large
            // set.
            AppNavigationBar(
                title = "Session",
                leading = cancelBarButton,
                trailing = doneBarButton,
            )
            // Only the trailing slot is filled.
            AppNavigationBar(
                title = "Workouts",
                trailing = addBarButton,
            )
            // No slots, with large set.
            AppNavigationBar(
                title = "Benchmarks",
                large = true,
            )
        }
    }

// Label sample — the two caps label styles inside an app card, each row
// pairing the label with a short note on where it is used.
internal val labelsCardSample: @Composable ((ColumnScope.() -> Unit)) = {
    Column(modifier = Modifier.fillMaxWidth().appCard(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs), horizontalAlignment = Alignment.Start, content = { ->
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, content = { ->
            CapLabel("DATA LABEL · 0.5")
            Spacer(Modifier.weight(1.0f))
            AppText("CapLabel — next to values", style = AppTheme.Typography.caption2, color = AppTheme.Palette.labelTertiary)
        })
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, content = { ->
            CapsLabel("SECTION HEADER · 1.2")
            Spacer(Modifier.weight(1.0f))
            AppText(".appCapsLabel() — above blocks", style = AppTheme.Typography.caption2, color = AppTheme.Palette.labelTertiary)
        })
    })
}

// SectionBand sample — a clipped card holding two bands, one with a trailing
// fact and one without, each followed by a padded line of body text.
internal val sectionBandsSample: @Composable ((ColumnScope.() -> Unit)) = {
    Column(modifier = Modifier.fillMaxWidth().clip(AppTheme.Shape.continuous(AppTheme.Radius.card)).background(AppTheme.Palette.card), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = { ->
        SectionBand("The plan", "8 intervals")
        AppText("Rows of the section it opens.", Modifier.padding(AppTheme.Spacing.md), AppTheme.Typography.subheadline)
        SectionBand("Actions")
        AppText("No trailing fact — the band carries its title alone.", Modifier.padding(AppTheme.Spacing.md), AppTheme.Typography.subheadline)
    })
}
