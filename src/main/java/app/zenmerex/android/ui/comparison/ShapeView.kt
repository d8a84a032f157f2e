package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.SessionTime
import app.zenmerex.android.sync.Piece
import app.zenmerex.android.ui.library.AttemptTrend
import app.zenmerex.android.ui.library.AttemptTrendChart
import app.zenmerex.android.ui.library.TrendPoint
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.PBBadge
import app.zenmerex.android.ui.shared.SegmentPair
import app.zenmerex.android.ui.shared.SegmentSize
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.SystemDivider
import app.zenmerex.android.ui.shared.WorkoutActionRowLabel
import app.zenmerex.android.ui.shared.ListNoticeRow
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appListBand
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.appRowHighlight

import com.composables.icons.lucide.ChartLine
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.Lucide

/**
 * The repeated piece's shape page. It puts three readings on one screen: the trend, the
 * individual reps (each a door to its session), and, when two are picked, a comparison door
 * opening their side-by-side.
 *
 * State in, events out.
 */
@Suppress("LongParameterList")
@Composable
fun ShapeView(
    state: ShapeState,
    modifier: Modifier = Modifier,
    picked: List<String> = emptyList(),
    sort: ShapeSort = ShapeSort.Best,
    showsAll: Boolean = false,
    onTogglePick: (String) -> Unit = {},
    onSort: (ShapeSort) -> Unit = {},
    onShowAll: () -> Unit = {},
    onOpenSession: (String) -> Unit = {},
    onCompare: (Piece, Piece) -> Unit = { _, _ -> },
) {
    // The page scrolls as one column, so every drawn row is composed at once. The START_SHOWN cap
    // bounds that until show-all.
    Column(
        modifier
            .fillMaxSize()
            .appGround()
            .verticalScroll(rememberScrollState()),
    ) {
        when (state) {
            ShapeState.Loading ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = AppTheme.Spacing.xl),
                    contentAlignment = Alignment.Center,
                ) { Spinner() }
            is ShapeState.Failed -> {
                ListNoticeRow("Couldn't load this shape", state.message)
            }
            is ShapeState.Loaded -> {
                // The model is built from the detail with the current picks and sort, so the
                // order, the best rep and the pair all follow these parameters.
                val model = ShapeModel(state.detail, picked = picked, sort = sort)
                val shape = state.detail.shape
                // An unknown machine string yields no type, and the banner then shows the raw
                // string.
                val type = ErgType.fromRaw(shape.ergType)
                // The banner: the machine's plain name, how many reps and across how many sessions.
                AppText(
                    "${type?.label ?: shape.ergType} · ${shape.reps} reps across ${shape.sessions} sessions",
                    Modifier
                        .padding(horizontal = AppTheme.Spacing.md)
                        .padding(bottom = AppTheme.Spacing.xs),
                    AppTheme.Typography.subheadline,
                    AppTheme.Palette.textSecondary,
                )
                // The trend first.
                ShapeTrend(model, picked = picked, onTogglePick = onTogglePick)
                // With two picked, the side-by-side door; until then, the plain prompt line.
                val pair = model.pair
                // While the model has no pair, the dimmed prompt takes the door's place.
                if (pair != null) {
                    CompareCard(pair.first, pair.second, onClick = { onCompare(pair.first, pair.second) })
                } else {
                    ComparePrompt(picked.size)
                }
                ShapeTable(model, picked = picked, showsAll = showsAll, onSort = onSort, onTogglePick = onTogglePick, onOpenSession = onOpenSession)
                // The button appears only when reps exceed START_SHOWN. With exactly 5 reps there
                // is nothing more to show; with 6 it reads "Show all 6".
                if (!showsAll && model.pieces.size > START_SHOWN) {
                    AppButton(
                        "Show all ${model.pieces.size}",
                        onClick = onShowAll,
                        modifier = Modifier.padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs),
                        variant = ButtonVariant.Ghost,
                        enabled = true,
                    )
                }
            }
        }
    }
}

/**
 * The trend: each timed rep as a point on a time axis, oldest first. Reps without a positive pace
 * or a start time are left out of the points and counted as omitted.
 *
 * Tapping a point toggles that rep in the compare pick, exactly as a row tap does.
 */
@Composable
private fun ShapeTrend(
    model: ShapeModel,
    picked: List<String>,
    onTogglePick: (String) -> Unit,
) {
    // A pace of zero or below counts as missing here, so such a rep never becomes a point. The
    // points are then put in date order, whatever the table's sort.
    val points = model.pieces.mapNotNull { piece ->
        val pace = piece.pace?.takeIf { it > 0.0 }
        val startedAt = piece.startedAt
        if (pace == null || startedAt == null) {
            null
        } else {
            TrendPoint(piece.id, startedAt, value = pace)
        }
    }.sortedBy { it.date }
    // The omitted count is taken over all reps, not just the shown rows. With 7 reps of which 2
    // lack a start time or a positive pace, the chart gets 5 points and reports 2 omitted.
    val trend = AttemptTrend(points, model.pieces.size - points.size, false, "reps")
    // pickedID is the first pick only, while pickedIDs marks every pick. A tap that yields no rep
    // id is ignored.
    AttemptTrendChart(
        trend,
        format = PaceMath::formatTenths,
        modifier = Modifier.padding(horizontal = AppTheme.Spacing.md),
        tickFormat = LiveFormat::hms,
        selected = picked.firstOrNull(),
        onSelect = { id -> if (id != null) onTogglePick(id) },
        highlighted = picked.toSet(),
        false,
    )
}

/**
 * The individual reps as one hairline table: date and context, time or distance, W, /500, HR,
 * and the door to the rep's session. Column cells are fixed-width, so each number sits under its
 * own label.
 */
@Composable
@Suppress("LongParameterList")
private fun ShapeTable(
    model: ShapeModel,
    picked: List<String>,
    showsAll: Boolean,
    onSort: (ShapeSort) -> Unit,
    onTogglePick: (String) -> Unit,
    onOpenSession: (String) -> Unit,
) {
    // Until show-all, only the first START_SHOWN reps of model.ordered are drawn. With 8 reps,
    // rows 1 to 5 of that order appear.
    val shown = if (showsAll) model.ordered else model.ordered.take(START_SHOWN)
    // With the "time" metric the first figure column shows distance under "m". With any other
    // metric it shows the duration under "Time". The header and the cells read this same flag, so
    // they always agree.
    val time = model.detail.shape.metric == "time"
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.Spacing.md)
                .padding(top = AppTheme.Spacing.md, bottom = AppTheme.Spacing.xs),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText("Sort by:", style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary)
            SegmentPair(
                ShapeSort.Best,
                ShapeSort.Date,
                label = { if (it == ShapeSort.Best) "Best" else "Date" },
                selection = model.sort,
                onSelectionChange = onSort,
                "Order the reps",
                size = SegmentSize.Compact,
            )
            // The spacer takes the remaining width, holding the sort control at the start.
            Spacer(Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md), verticalAlignment = Alignment.Top) {
            // Weight plus a reserved chevron column, mirroring ShapeRepRow's layout, so the heads
            // line up with the cells below.
            ColumnHead("Date", Modifier.weight(1f), align = TextAlign.Start)
            // The micro spacing and NUM widths must match the row's figure cells, or the heads
            // drift off their columns.
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), verticalAlignment = Alignment.Top) {
                ColumnHead(if (time) "m" else "Time", Modifier.width(ShapeColumns.NUM), TextAlign.End)
                ColumnHead("W", Modifier.width(ShapeColumns.NUM), TextAlign.End)
                ColumnHead("/500", Modifier.width(ShapeColumns.NUM), TextAlign.End)
                ColumnHead("♥", Modifier.width(ShapeColumns.NUM), TextAlign.End)
            }
            // The heading reserves the door column's width so the cells and the header stay aligned.
            Spacer(Modifier.width(ShapeColumns.CHEV))
        }

        for (piece in shown) {
            // A hairline precedes every row, including the first, separating it from the header.
            SystemDivider()
            // When model.best is null, no row gets the badge. Picks are matched by id, not by
            // position, so they survive a change of sort.
            ShapeRepRow(
                piece = piece,
                time = time,
                isBest = piece.id == model.best?.id,
                isPicked = piece.id in picked,
                onTogglePick = { onTogglePick(piece.id) },
                onOpenSession = { onOpenSession(piece.sessionId) },
            )
        }
    }
}

/**
 * One rep's row: date (with the best badge), context, the figures (time or distance, W, /500,
 * HR), and a trailing door onto the rep's session. Tapping the row's body toggles the rep in the
 * compare pick; the door stays a separate button.
 */
@Composable
@Suppress("LongParameterList")
private fun ShapeRepRow(
    piece: Piece,
    time: Boolean,
    isBest: Boolean,
    isPicked: Boolean,
    onTogglePick: () -> Unit,
    onOpenSession: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .appRowHighlight(isPicked)
            .padding(horizontal = AppTheme.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One talkback element that is tap-to-pick, announcing the pick state.
        Row(
            Modifier
                .weight(1f)
                .clickable(role = Role.Button, onClick = onTogglePick)
                .heightIn(min = AppTheme.ControlHeight.tap)
                .semantics {
                    // Talkback reads the picked state and a description that flips with it.
                    selected = isPicked
                    contentDescription = if (isPicked) "Tap to unpick" else "Tap to pick for comparing"
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Without a start time the date is left out, but the badge still shows.
                    piece.startedAt?.let {
                        AppText(
                            SessionTime.date(it, piece.timezone),
                            style = AppTheme.Typography.subheadline.copy(fontFeatureSettings = "tnum"),
                            maxLines = 1,
                            softWrap = false,
                            minScale = DATE_MIN_SCALE,
                        )
                    }
                    if (isBest) PBBadge("Best")
                }
                // Tertiary line under the date: the rep's context.
                AppText(
                    piece.context,
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.inkFaint,
                    maxLines = 1,
                    softWrap = false,
                    minScale = CONTEXT_MIN_SCALE,
                )
            }
            // Tabular figures keep every digit the same width, so right-aligned numbers line up
            // down the column.
            val cellStyle = AppTheme.Typography.subheadline.copy(fontFeatureSettings = "tnum")
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), verticalAlignment = Alignment.Top) {
                Cell(if (time) DistanceDisplay.string(piece.distanceM) else LiveFormat.hms(piece.durationS), cellStyle.copy(fontWeight = FontWeight.SemiBold))
                Cell("${piece.watts}", cellStyle)
                // Unlike the trend, any non-null pace is formatted here, zero included; only a
                // missing pace shows the dash.
                Cell(piece.pace?.let(PaceMath::formatTenths) ?: EM_DASH, cellStyle, AppTheme.Palette.textSecondary)
                Cell(piece.hr?.toString() ?: EM_DASH, cellStyle, AppTheme.Palette.textSecondary)
            }
        }
        // The door sits outside the clickable body, so tapping it opens the session without
        // toggling the pick.
        SessionDoor(onClick = onOpenSession)
    }
}

/** One right-aligned figure cell of the fixed [ShapeColumns.NUM] width. */
@Composable
private fun Cell(
    text: String,
    style: TextStyle,
    color: Color = Color.Unspecified,
) = AppText(
    text,
    Modifier.width(ShapeColumns.NUM),
    style,
    color,
    maxLines = 1,
    textAlign = TextAlign.End,
    softWrap = false,
)

/** A column head in the table's caption style, with a small vertical padding. */
@Composable
private fun ColumnHead(
    text: String,
    modifier: Modifier,
    align: TextAlign,
) = HeartOrText(
    text,
    AppTheme.Typography.caption2.copy(fontWeight = FontWeight.SemiBold),
    AppTheme.Palette.textSecondary,
    align,
    modifier.padding(vertical = AppTheme.Spacing.micro),
)

/** Ink opacity of the door's disc fill, so the disc stays visible without competing with the figures. */
private const val DOOR_DISC_INK: Float = 0.18f
private val DOOR_DISC = 20.dp

/**
 * The door onto a rep's session: a chevron in a small disc, in the reserved chevron column, its
 * hit region at least the tap height, named "Open this session in the log" for talkback.
 */
@Composable
fun SessionDoor(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Its width is the CHEV column the header reserves. Its height is at least the tap height,
    // however short the row.
    Box(
        modifier
            .width(ShapeColumns.CHEV)
            .heightIn(min = AppTheme.ControlHeight.tap)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Open this session in the log" },
        contentAlignment = Alignment.Center,
    ) { SessionDoorDisc() }
}

/** The door's disc with the glyph margin on each side, the ink disc centred inside. */
@Composable
fun SessionDoorDisc() {
    // The outer box is the disc plus a glyph margin on both sides, each margin a fraction of the
    // disc. With a margin of 0.25 it is 20 × (0.25 × 2 + 1) = 30 dp.
    Box(
        Modifier.size(DOOR_DISC * (AppTheme.Control.glyphMargin * 2f + 1f)),
        contentAlignment = Alignment.Center,
    ) { SessionDoorDiscInk() }
}

@Composable
private fun SessionDoorDiscInk() {
    Box(
        Modifier
            .size(DOOR_DISC)
            .clip(CircleShape)
            .background(AppTheme.Palette.textTertiary.copy(DOOR_DISC_INK)),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph has no description because the door's box already names the action for
        // talkback.
        AppIcon(
            Lucide.ChevronRight,
            null,
            tint = AppTheme.Palette.textSecondary,
            font = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.Bold),
        )
    }
}

/** The comparison door for the two picked reps, named by their dates. */
@Composable
private fun CompareCard(
    a: Piece,
    b: Piece,
    onClick: () -> Unit,
) = CompareDoor(
    "Compare ${a.startedAt?.let { SessionTime.date(it, a.timezone) } ?: EM_DASH} " +
        "with ${b.startedAt?.let { SessionTime.date(it, b.timezone) } ?: EM_DASH}",
    onClick,
)

/** The comparison door: a list-band action row with the chart icon and the given title. */
@Composable
fun CompareDoor(
    title: String,
    onClick: () -> Unit,
) {
    Box(
        Modifier.padding(vertical = AppTheme.Spacing.sm).appListBand(),
        contentAlignment = Alignment.TopStart,
    ) {
        WorkoutActionRowLabel(
            title,
            Lucide.ChartLine,
            Modifier
                .fillMaxWidth()
                .appPress(AppPress.Row, onClick = onClick)
                .heightIn(min = AppTheme.Control.actionRowHeight)
                .padding(horizontal = AppTheme.Spacing.md),
        )
    }
}

/** The prompt until two reps are picked: the same row dimmed, saying how many more to pick. */
@Composable
fun ComparePrompt(pickedCount: Int) {
    // Any count other than one, including zero, asks for two picks.
    val title = if (pickedCount == 1) "Select one more effort to compare" else "Select two efforts to compare them"
    Box(
        Modifier.padding(vertical = AppTheme.Spacing.sm).appListBand(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Dimmed but still spoken as one summary of what it shows.
        WorkoutActionRowLabel(
            title,
            Lucide.ChartLine,
            Modifier
                .fillMaxWidth()
                .heightIn(min = AppTheme.Control.actionRowHeight)
                .padding(horizontal = AppTheme.Spacing.md)
                .alpha(AppTheme.Control.disabledOpacity)
                .semantics(mergeDescendants = true) { contentDescription = title },
        )
    }
}

/** How many reps the table shows before "Show all N". */
private const val START_SHOWN = 5

/** Smallest font scale the row's context line may shrink to. */
private const val CONTEXT_MIN_SCALE = 0.85f

/** Smallest font scale the row's date may shrink to. */
private const val DATE_MIN_SCALE = 0.6f

/**
 * Stands in for a missing pace, heart rate or start date.
 */
private const val EM_DASH = "\u2014"
