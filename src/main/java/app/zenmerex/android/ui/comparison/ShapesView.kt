package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.sync.PieceShape
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.BandChip
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.ListNoticeRow
import app.zenmerex.android.ui.shared.MenuDivider
import app.zenmerex.android.ui.shared.MenuSection
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appPress
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Repeat

/**
 * Lists the user's repeated pieces (benchmarks), grouped into a durations and a distances
 * section. Each row shows the piece's intensity band, its label and how often it was rowed.
 */
@Composable
fun ShapesView(
    state: ShapesState, modifier: Modifier = Modifier,
    /** The 5k PB in seconds for an erg; null leaves that erg's rows unplaceable. */
    pb5kSeconds: (ErgType) -> Int? = { null },
    /** Section titles that show all their rows instead of the first five. */
    openedBands: Set<String> = emptySet(), onShowAll: (String) -> Unit = {},
    /** Called with the shape whose row was tapped. */
    onOpenShape: (PieceShape) -> Unit = {},
    /** When true, the view fills only the width and leaves scrolling to its parent. */
    embedded: Boolean = false,
    /** When non-null, only benchmarks recorded on this erg are shown and rows omit their
     * erg label. Null shows every shape with a per-row erg label. */
    erg: ErgType? = null,
    /** Rendered at the top, above every state. */
    header: (@Composable () -> Unit)? = null,
) {
    // Embedded lists get no verticalScroll of their own, because a vertical scroll inside a
    // scrolling parent would be measured with unbounded height.
    val listModifier = if (embedded) modifier
        .fillMaxWidth()
        .appGround()
    else modifier
        .fillMaxSize()
        .appGround()
        .verticalScroll(rememberScrollState())
    Column(listModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The header sits outside the when, so it shows above the spinner, the error and the list
        // alike.
        header?.invoke()
        when (state) {
            ShapesState.Loading -> Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = AppTheme.Spacing.xl),
                contentAlignment = Alignment.Center,
            ) { Spinner() }
            is ShapesState.Failed ->
                ListNoticeRow("Couldn't load your benchmarks", state.message)
            is ShapesState.Loaded -> {
                // Shapes are matched on the erg's raw token, the same form PieceShape stores.
                val shapes = if (erg != null) state.shapes.filter { it.ergType == erg.raw } else state.shapes
                if (shapes.isEmpty()) EmptyStateView(
                    Lucide.Repeat, "Nothing repeated yet",
                    if (erg == null) {
                        "A benchmark appears once the same piece has been rowed twice — " +
                            "a 2 000 m, a 60 s rep. Rowing or importing sessions is what fills this."
                    } else {
                        "A benchmark appears once the same piece has been rowed twice " +
                            "on the ${erg.label}. Rowing or importing sessions is what fills this."
                    },
                )
                else for ((title, zone) in bandsOf(shapes)) {
                    // bandsOf always returns both sections, so an empty one is skipped here rather
                    // than drawn as a bare header.
                    if (zone.isEmpty()) continue
                    // A collapsed section shows its first five rows; opening it by title shows all.
                    val expanded = title in openedBands
                    // take(5) on a section of five or fewer rows returns all of them, so nothing
                    // is hidden.
                    val shown = if (expanded) zone else zone.take(5)
                    MenuSection(title, detail = "reps") {
                        shown.forEachIndexed { i, shape ->
                            if (i > 0) MenuDivider()
                            // Remembering the click lambda, keyed on the callback and the shape,
                            // gives the row the same instance across recompositions until either
                            // changes.
                            ShapeRow(shape, shape.band(pb5kSeconds), showsErg = erg == null, onClick = remember(onOpenShape, shape) { { onOpenShape(shape) } })
                        }
                        // The button appears only when rows were cut off, and the count it shows
                        // is the section's full size.
                        if (shown.isNotEmpty() && shown.size < zone.size) {
                            MenuDivider()
                            AppButton(
                                "Show all ${zone.size} ${title.lowercase()}",
                                onClick = remember(onShowAll, title) { { onShowAll(title) } },
                                modifier = Modifier.padding(vertical = AppTheme.Spacing.xs),
                                variant = ButtonVariant.Ghost,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Splits shapes into the "Durations" (time-metric) and "Distances" (distance-metric) sections,
 * in that order.
 */
internal fun bandsOf(
    shapes: List<PieceShape>,
): List<Pair<String, List<PieceShape>>> = listOf(
    "Durations" to shapes.filter { it.metric == "time" },
    "Distances" to shapes.filter { it.metric == "distance" },
)

/**
 * The shape's intensity band: its latest pace against the pace of its erg's 5k PB
 * (the PB seconds divided by ten). Unplaceable when the erg is unknown or the PB or pace is
 * missing or not positive.
 */
fun PieceShape.band(pb5kSeconds: (ErgType) -> Int?): IntensityBand {
    // An unknown erg token returns before the PB lookup, so pb5kSeconds is only ever called with a
    // known erg.
    val erg = ErgType.fromRaw(ergType) ?: return IntensityBand.Unplaceable
    val pb = pb5kSeconds(erg)
    if (pb == null || pb <= 0) return IntensityBand.Unplaceable
    val pace = latestPace
    if (pace == null || pace <= 0.0) return IntensityBand.Unplaceable
    // Dividing by 10.0 keeps the PB pace fractional; an integer division would turn 1205 into 120.
    // For example, a PB of 1200 s gives 120.0, and a latest pace of 125.0 passes 5.0 to the
    // banding.
    return IntensityBand.band((pace - pb / 10.0))
}

@Composable
fun ShapeRow(
    shape: PieceShape, band: IntensityBand,
    modifier: Modifier = Modifier, showsErg: Boolean = true, onClick: () -> Unit = {},
) {
    Row(
        modifier
            .fillMaxWidth()
            .appPress(onClick = onClick, press = app.zenmerex.android.ui.shared.AppPress.Row)
            .padding(horizontal = AppTheme.Spacing.md)
            .heightIn(min = AppTheme.ControlHeight.tap),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BandChip(band)
        AppText(shape.label, style = AppTheme.Typography.body.copy(fontWeight = FontWeight.Medium))
        // The weighted spacer pushes the count, erg label and chevron to the trailing edge.
        Spacer(Modifier.weight(1f))
        AppText(
            shape.reps.toString(),
            style = AppTheme.Typography.subheadline.copy(
                fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum",
            ),
        )
        // Rows carry an erg label only in the unfiltered list. A filtered list is all one erg, so
        // the label would repeat.
        if (showsErg) {
            // The erg's display label, falling back to the raw erg token when it is unknown.
            val ergLabel = ErgType.fromRaw(shape.ergType)?.label ?: shape.ergType
            AppText(
                ergLabel, color = AppTheme.Palette.textSecondary,
                style = AppTheme.Typography.caption,
            )
        }
        // Disclosure chevron marking the row as navigable.
        app.zenmerex.android.ui.shared.NavigationChevron()
    }
}
