/*
 * Builds the screen that compares two workout attempts, from a headline figure down to individual
 * reps. CompareAttemptsView keeps three pieces of remembered state: the subject id, the target id
 * and the scrubbed rep. On every recomposition it rebuilds a CompareAttempts rules object from
 * them and hands that object to the header cells, headline, strip, race chart and rep table. Those
 * children report picks back through callbacks that write the same state, so one tap updates every
 * section together. CompareAttemptsSheet wraps the view in a full-screen dialog and derives the
 * current version from the attempt list.
 */
package app.zenmerex.android.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.IntervalBar
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.ScreenHeaderRow
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appListBand
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.appRowHighlight
import app.zenmerex.android.ui.shared.fixedLineBox
import app.zenmerex.android.ui.shared.fixedSp
import app.zenmerex.android.ui.shared.needsStackedLayout
import app.zenmerex.android.ui.shared.sheetWindowInsets
import app.zenmerex.android.ui.shared.trimLineLeading
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.ChevronsUpDown
import com.composables.icons.lucide.Lucide
import java.time.Instant
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Letter spacing for the hero delta digits, in fixed sp; a negative value pulls the large figures
 * closer together.
 */
private const val HERO_TRACKING = -2f
/**
 * Font size of the " W" unit as a share of the hero value's size; with a hero size of 60 the unit
 * is set at 24.
 */
private const val HERO_UNIT_SHARE = 0.4f
/**
 * Opacity applied to the delta bar colour in each rep row.
 */
private const val DELTA_BAR_ALPHA = 0.7f
/**
 * Opacity of the ink-coloured hairline that marks zero at the centre of each delta bar track.
 */
private const val DELTA_CENTRE_ALPHA = 0.18f

/**
 * Composes the whole comparison from the remembered picks; each child either reads from the shared
 * CompareAttempts object or writes one of the three state variables back.
 */
@Composable
fun CompareAttemptsView(
    attempt: WorkoutAttempt,
    attempts: List<WorkoutAttempt>,
    currentVersion: String,
    modifier: Modifier = Modifier,
    initialTarget: String? = null,
    now: Instant = Instant.now(),
    onDone: () -> Unit = {},
) {
    // Subject and target picks reset whenever a different attempt is shown.
    var subjectId by remember(attempt.sessionId) { mutableStateOf(attempt.sessionId) }
    // Only the starting value comes from initialTarget; the attempt actually compared against is
    // whatever rules.target resolves from this id.
    var targetId: String? by remember(attempt.sessionId) { mutableStateOf(initialTarget) }
    // Starts on the first rep. Like the picks above, this is keyed on the attempt, so the
    // scrub position resets when a different attempt is shown.
    var scrubbed: Int? by remember(attempt.sessionId) { mutableStateOf(0) }

    // Rebuilt, not remembered, on each recomposition, so any change to subjectId or targetId
    // reflows every section at once; when the caller omits now, the default argument evaluates
    // Instant.now() afresh on each call.
    val rules =
        CompareAttempts(
            attempt = attempt,
            attempts = attempts,
            currentVersion = currentVersion,
            subjectId = subjectId,
            targetId = targetId,
            now = now,
        )
    // Read once into a local so the null check below smart-casts it for every section that
    // follows.
    val target = rules.target

    // The header sits outside the scrolling column, and weight(1f) gives the scroller all
    // remaining height, so the Done button stays in place while the body scrolls.
    Column(modifier = modifier.fillMaxSize().appGround()) {
        ScreenHeaderRow(title = "Compare") { AppBarButton("Done", onDone) }

        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
        ) {
            // With no target the message is the only body content; return@Column leaves the
            // lambda, so no heads, strip, chart or table is composed.
            if (target == null) {
                AppText(
                    "Nothing to compare this with yet — row it again and this fills in.",
                    style = AppTheme.Typography.subheadline,
                    color = AppTheme.Palette.textSecondary,
                )
                return@Column
            }

            // Each picker writes back into the remembered ids, which rebuilds rules and swaps the
            // compared pair on the next recomposition.
            Heads(
                rules = rules,
                target = target,
                chooseSubject = { subjectId = it },
                chooseTarget = { targetId = it },
            )

            Box(
                modifier =
                    Modifier.padding(horizontal = AppTheme.Spacing.md)
                        .padding(top = AppTheme.Spacing.smPlus),
            ) {
                // The version check takes priority over the delta; when versions match but
                // headlineDelta is null, the box stays empty.
                val summaryDelta = rules.headlineDelta
                if (rules.comparesAcrossVersions) {
                    // Attempts from different versions show a notice in place of the headline.
                    VersionNotice(target = target)
                } else if (summaryDelta != null) {
                    Headline(delta = summaryDelta, repVerdict = rules.repVerdict(target))
                }
            }

            // The strip sets scrubbed directly, so tapping a strip column moves the highlight in
            // both the race chart and the rep table.
            Strip(
                rules = rules,
                target = target,
                onPick = { scrubbed = it },
                modifier = Modifier.padding(top = AppTheme.Spacing.md),
            )

            // Copied to a local because a delegated var cannot be smart-cast; a cursor of 0 gives
            // "rep 1 · drag to scrub", while null drops the rep number.
            val cursor = scrubbed
            val hint = if (cursor != null) "rep ${cursor + 1} · drag to scrub" else "drag to scrub"
            SectionBand(title = "The race", detail = hint)
            // A side with no per-rep watts is charted as an empty list rather than null.
            CompareRaceChart(
                mine = rules.subject.repWatts.orEmpty(),
                theirs = target.repWatts.orEmpty(),
                selected = scrubbed,
                onSelect = { scrubbed = it },
                repAmount = rules.repAmount,
                mineLabel = rules.legendName(rules.subject),
                theirsLabel = rules.legendName(target),
                modifier =
                    Modifier.appListBand().padding(horizontal = AppTheme.Spacing.md).padding(
                        top = AppTheme.Spacing.smPlus,
                        bottom = AppTheme.Spacing.xs,
                    ),
            )

            SectionBand(title = "Rep by rep", detail = rules.pieceShape)
            // Tapping the already-selected row clears the selection to null, and tapping any other
            // row moves it there; the strip and chart only ever set a rep, never clear it.
            RepTable(
                rules = rules,
                target = target,
                scrubbed = scrubbed,
                onPick = { row -> scrubbed = if (scrubbed == row) null else row },
            )
        }
    }
}

// Header cell of the comparison table: slot picker, headline value and subtitle.
@Composable
private fun HeadCell(
    rules: CompareAttempts,
    colour: Color,
    label: String,
    date: String,
    value: String,
    sub: String,
    trailingRule: Boolean,
    list: List<WorkoutAttempt>,
    chosen: WorkoutAttempt,
    name: String,
    choose: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colours and sizes are read here in composable scope so the draw lambda below only uses
    // captured values.
    val rule = AppTheme.Palette.containerBorder
    val edge = AppTheme.Control.comparePairEdge
    val hair = AppTheme.Spacing.hairline
    Column(
        modifier = modifier
            .fillMaxWidth()
            .drawWithContent {
                // drawWithContent comes before padding in the chain, so this.size covers the whole
                // cell including its padding; drawing after drawContent lays the edge and rule
                // over the content, flush with the cell's top and trailing sides.
                drawContent()
                // Pair-colour edge along the top; optional hairline rule on the trailing side.
                drawRect(colour, size = Size(this.size.width, edge.toPx()))
                // The rule is offset by its own width from the right edge so it stays inside the
                // cell's bounds.
                if (trailingRule) {
                    drawRect(
                        rule,
                        topLeft = Offset(this.size.width - hair.toPx(), 0f),
                        size = Size(hair.toPx(), this.size.height),
                    )
                }
            }
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.smPlus),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight),
    ) {
        // Only the label line sits inside the picker's clickable area; the value and subtitle
        // below are not tappable.
        Picker(rules, list, chosen, name, choose) {
            LabelLine(colour, label, date)
        }
        // Tabular figures keep digit widths equal, and minScale lets a long score shrink to 70%
        // instead of wrapping.
        AppText(
            value,
            style = TextStyle(
                fontSize = fixedSp(AppTheme.Control.compareHeadValue.value),
                fontWeight = FontWeight.SemiBold,
                fontFeatureSettings = "tnum",
                lineHeight = fixedLineBox(AppTheme.Control.compareHeadValue.value),
                lineHeightStyle = AppTheme.Typography.fixedLineBox,
            ),
            color = AppTheme.Palette.ink,
            maxLines = 1,
            softWrap = false,
            minScale = 0.7f,
        )
        AppText(sub, style = AppTheme.Typography.caption, color = AppTheme.Palette.inkFaint)
    }
}

// A row with a coloured swatch, a section label, a flexible spacer, a date text and a chevron icon.
@Composable
private fun LabelLine(colour: Color, label: String, date: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AppTheme.Control.compareHeadLabelRow),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(
                    width = AppTheme.Control.compareSwatchWidth,
                    height = AppTheme.Control.compareSwatchHeightSmall,
                )
                .background(colour, AppTheme.Shape.continuous(AppTheme.Bar.segmentRadius)),
        )
        SectionLabel(label)
        // The weighted spacer pushes the date and chevron to the trailing edge, and its minimum
        // width keeps a gap when the label is long.
        Spacer(Modifier.weight(1f).widthIn(min = AppTheme.Spacing.micro))
        AppText(
            text = date,
            style = AppTheme.Typography.caption2,
            color = AppTheme.Palette.inkFaint,
            maxLines = 1,
            softWrap = false,
        )
        // The chevron has no description of its own; the picker's semantics supply the spoken name
        // for the whole control.
        AppIcon(
            Lucide.ChevronsUpDown,
            null,
            tint = AppTheme.Palette.inkFaint,
            font = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.Bold),
        )
    }
}

// Dropdown of workout attempts grouped into sections; the chosen attempt is marked with a check.
@Composable
private fun Picker(
    rules: CompareAttempts,
    list: List<WorkoutAttempt>,
    chosen: WorkoutAttempt,
    name: String,
    choose: (String) -> Unit,
    label: @Composable () -> Unit,
) {
    // Each Picker owns its open flag, so the subject and target menus open and close
    // independently.
    var open by remember { mutableStateOf(false) }
    // Passing a dedicated interaction source with a null indication opens the menu without drawing
    // a ripple over the label.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = source, indication = null) { open = true }
            .semantics {
                contentDescription = name
                role = Role.DropdownList
            },
        contentAlignment = Alignment.TopStart,
    ) {
        label()
        AppDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // groups returns header and section pairs in display order; a blank header is shown as
            // "Earlier".
            for ((header, section) in rules.groups(list)) {
                Box(Modifier.padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs)) {
                    SectionLabel(header.ifEmpty { "Earlier" })
                }
                for (item in section) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button) { choose(item.sessionId); open = false }
                            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A fixed-width slot keeps every row's text aligned whether or not the
                        // check mark is shown.
                        Box(Modifier.width(AppTheme.Spacing.md)) {
                            if (item.sessionId == chosen.sessionId) {
                                AppIcon(Lucide.Check, null, tint = AppTheme.Palette.textPrimary, font = AppTheme.Typography.subheadline)
                            }
                        }
                        // Each entry reads as score · date, and gains a trailing "best" only when
                        // rules.isBest says so.
                        AppText(
                            rules.score(item) + "  ·  " + rules.dateText(item) + (if (rules.isBest(item)) "  ·  best" else ""),
                            color = AppTheme.Palette.textPrimary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Single-line uppercase section label in the faint ink colour.
 */
@Composable
private fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // Uppercasing with Locale.ROOT gives the same result whatever the device locale is.
    AppText(
        text.uppercase(Locale.ROOT),
        modifier = modifier,
        style = AppTheme.Typography.sectionLabel,
        color = AppTheme.Palette.inkFaint,
        maxLines = 1,
        softWrap = false,
        minScale = 0.8f,
    )
}

// Signed watt delta, green when not negative and red otherwise, with the rep verdict below it.
@Composable
private fun Headline(delta: Int, repVerdict: String?) {
    // Zero counts as a gain here, so a delta of 0 shows "+0" in green, while −12 shows "−12" in
    // the danger colour.
    val signedDelta = signed(delta)
    val accent = if (delta >= 0) AppTheme.Palette.go else AppTheme.Palette.danger
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        // Both texts align by baseline, so the smaller unit sits on the same baseline as the large
        // number rather than being centred against it.
        Row {
            AppText(
                signedDelta,
                modifier = Modifier.alignByBaseline(),
                style = TextStyle(
                    fontSize = AppTheme.Control.compareHeroValue.value.fixedSp(),
                    lineHeight = AppTheme.Control.compareHeroValue.value.fixedLineBox(),
                    lineHeightStyle = AppTheme.Typography.fixedLineBox,
                    fontWeight = FontWeight.SemiBold,
                    fontFeatureSettings = "tnum",
                    letterSpacing = HERO_TRACKING.fixedSp(),
                ),
                color = accent,
                maxLines = 1,
                softWrap = false,
                minScale = 0.6f,
            )
            AppText(
                " W",
                modifier = Modifier.alignByBaseline(),
                style = TextStyle(
                    fontSize = (AppTheme.Control.compareHeroValue.value * HERO_UNIT_SHARE).fixedSp(),
                    lineHeight = (AppTheme.Control.compareHeroValue.value * HERO_UNIT_SHARE).fixedLineBox(),
                    lineHeightStyle = AppTheme.Typography.fixedLineBox,
                    fontWeight = FontWeight.Medium,
                ),
                color = accent,
                maxLines = 1,
                softWrap = false,
            )
        }
        // Captured into locals so the annotated-string builder below can use them.
        val subheadline = AppTheme.Typography.subheadline
        val inkMuted = AppTheme.Palette.inkMuted
        val inkFaint = AppTheme.Palette.inkFaint
        BasicText(
            buildAnnotatedString {
                withStyle(SpanStyle(color = inkMuted)) {
                    append("on smart average watts")
                }
                // The verdict is appended in a fainter tone after a separator, and only when one
                // exists.
                if (repVerdict != null) {
                    withStyle(SpanStyle(color = inkFaint)) { append(" · $repVerdict") }
                }
            },
            modifier = Modifier.trimLineLeading(subheadline),
            style = subheadline,
        )
    }
}

/**
 * Explains why the headline is withheld, naming the target's version.
 */
@Composable
private fun VersionNotice(target: WorkoutAttempt) {
    AppText(
        "${target.version} is a different version of this workout, so the totals are not " +
            "comparable. The intervals still line up.",
        style = AppTheme.Typography.caption,
        color = AppTheme.Palette.textSecondary,
    )
}

// --- The comparison strip --------------------------------------------------------------------

@Composable
private fun Strip(
    rules: CompareAttempts,
    target: WorkoutAttempt,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The segment count is the key for pointerInput, so the tap handler restarts when the number
    // of reps changes instead of keeping a stale count.
    val segments = verdictSegments(rules, target)
    val count = segments.size

    Column(
        modifier = modifier.appListBand().padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        SectionLabel("${rules.dateText(rules.subject)} · rep by rep")
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = AppTheme.ControlHeight.tap)
                .pointerInput(count) {
                    detectTapGestures { offset ->
                        if (count == 0) return@detectTapGestures
                        // Map the tap's horizontal position onto a rep index.
                        val column = (offset.x / size.width * count).toInt()
                        onPick(column.coerceIn(0, count - 1))
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The tap mapping assumes equal-width columns, which verdictSegments provides by
            // giving every segment the same weight.
            IntervalBarView(
                segments = segments,
                height = AppTheme.Control.compareStripHeight,
                channel = false,
                gap = AppTheme.Control.workoutRowStripGap,
            )
        }
        AppText(
            "green beat ${rules.dateText(target)}, red did not · tap a rep to see it below",
            style = AppTheme.Typography.footnote,
            color = AppTheme.Palette.inkFaint,
        )
    }
}

// One segment per verdict entry: hatched when there is no verdict, otherwise coloured good or bad.
@Composable
private fun verdictSegments(
    rules: CompareAttempts,
    target: WorkoutAttempt,
): List<IntervalBar.Segment> {
    // Colours are turned into ARGB ints because the segment fill is given as an int.
    val good = AppTheme.Palette.compareThis.toArgb()
    val bad = AppTheme.Palette.danger.toArgb()
    // Each verdict entry becomes one segment of weight 1.0, so every rep gets the same width in
    // the strip.
    return rules.verdict(target).map { better ->
        if (better == null) {
            IntervalBar.Segment(
                band = IntensityBand.Hatched, weight = 1.0,
            )
        } else {
            // A decided verdict takes the good or bad colour.
            IntervalBar.Segment(
                band = IntensityBand.Unplaceable, weight = 1.0,
                fill = if (better) good else bad,
            )
        }
    }
}

@Composable
private fun RepTable(
    rules: CompareAttempts,
    target: WorkoutAttempt,
    scrubbed: Int?,
    onPick: (Int) -> Unit,
) {
    // A side without per-rep watts counts as empty, and the table runs to the longer of the two
    // lists; rows past the shorter list show a null for that side.
    val mine = rules.subject.repWatts ?: emptyList()
    val theirs = target.repWatts ?: emptyList()
    val count = max(mine.size, theirs.size)

    if (count == 0) {
        AppText(
            "No per-interval figures for these two.",
            style = AppTheme.Typography.footnote,
            color = AppTheme.Palette.inkFaint,
            modifier = Modifier.padding(horizontal = AppTheme.Spacing.md),
        )
        return
    }

    // Largest per-rep gap where both sides have a positive figure; 1.0 when there is none.
    val widest = ((0 until count).mapNotNull { i ->
        if (i >= mine.size || i >= theirs.size) return@mapNotNull null
        if (mine[i] <= 0 || theirs[i] <= 0) return@mapNotNull null
        abs((mine[i] - theirs[i]).toDouble())
    }.maxOrNull() ?: 1.0)

    Column(Modifier.appListBand()) {
        RepHeaderRow(
            mineName = rules.columnName(rules.subject),
            theirsName = rules.columnName(target),
        )
        for (i in 0 until count) {
            // A hairline comes before every row, including the first, which separates the rows
            // from the header.
            Box(Modifier.fillMaxWidth().height(AppTheme.Spacing.hairline)
                .background(AppTheme.Palette.hairline))
            // Every row uses the same widest value, so bar lengths can be compared from row to
            // row.
            RepRow(
                i = i,
                mine = mine.getOrNull(i),
                theirs = theirs.getOrNull(i),
                widest = widest,
                picked = scrubbed == i,
                onClick = { onPick(i) },
            )
        }
    }
}

// Draws the header row of the comparison table, with the rep label, the mine and
// theirs column titles and the delta column title.
@Composable
private fun RepHeaderRow(
    mineName: String,
    theirsName: String,
) {
    // Column widths mirror RepRow: the rep number and both value columns are fixed, Δ takes the
    // weighted bar area, and the trailing spacer matches the delta text column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md)
            .height(AppTheme.Control.repHeaderHeight),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.width(AppTheme.Control.repNumberColumn), contentAlignment = Alignment.TopStart) {
            SectionLabel("Rep")
        }
        Box(modifier = Modifier.width(AppTheme.Control.repValueColumn), contentAlignment = Alignment.CenterEnd) {
            SectionLabel(mineName)
        }
        Box(modifier = Modifier.width(AppTheme.Control.repValueColumn), contentAlignment = Alignment.CenterEnd) {
            SectionLabel(theirsName)
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            SectionLabel("Δ")
        }
        Spacer(Modifier.width(AppTheme.Control.repDeltaColumn))
    }
}

/**
 * A centred delta bar: positive fills right of centre, negative fills left. No bar is drawn
 * when [value] is null or zero.
 */
@Composable
private fun DeltaBar(value: Int?, widest: Double, modifier: Modifier) {
    val color = barColor(value).copy(alpha = DELTA_BAR_ALPHA)
    val center = AppTheme.Palette.ink.copy(alpha = DELTA_CENTRE_ALPHA)   // centre hairline
    val hairline = AppTheme.Spacing.hairline
    val radius = AppTheme.Bar.segmentRadius
    val trackHeight = AppTheme.Control.repBarTrack
    val barHeight = AppTheme.Control.repBarHeight
    Box(
        modifier = modifier.height(trackHeight).drawWithContent {
            // The zero line is drawn at the horizontal middle of the track on every row, even when
            // there is no bar.
            val mid = size.width / 2f
            drawRect(center, topLeft = Offset(mid, 0f), size = Size(hairline.toPx(), size.height))
            if (value != null && value != 0) {
                // the widest delta spans this share of one half
                val maxHalf = mid * AppTheme.Control.repBarFullShare
                // The divisor is at least 1.0, and min() caps the bar at maxHalf if a value
                // exceeds widest.
                val denom = max(widest, 1.0)
                val w = min(maxHalf, (maxHalf * abs(value).toDouble() / denom).toFloat())
                val h = barHeight.toPx()
                // A positive bar starts at the centre and grows right; a negative one ends at the
                // centre and grows left.
                val x = if (value > 0) mid else mid - w
                drawRoundRect(
                    color = color,
                    topLeft = Offset(x, (size.height - h) / 2f),
                    size = Size(w, h),
                    cornerRadius = CornerRadius(radius.toPx())
                )
            }
        }
    )
}

@Composable
private fun barColor(value: Int?): Color = when {
    // Shared by the delta bar and the delta text, so a row's bar and number always take the same
    // colour.
    value == null || value == 0 -> AppTheme.Palette.inkFaint      // no delta: neutral tone
    value > 0 -> AppTheme.Palette.compareThis                     // this > that
    else -> AppTheme.Palette.danger                               // this < that
}

/**
 * Negative values use the Unicode minus sign rather than a hyphen, so −7 prints as "−7"; zero
 * prints as "+0".
 */
fun signed(value: Int) = if (value >= 0) "+$value" else "−${abs(value)}"

/**
 * The compare flow as a full-screen dialog: the shared [CompareAttemptsView]
 * over the library surface, closing through [onDismiss] on Done.
 */
@Composable
fun CompareAttemptsSheet(
    attempt: WorkoutAttempt,
    attempts: List<WorkoutAttempt>,
    onDismiss: () -> Unit,
    initialTarget: String? = null,
) {
    // The dialog's dismiss request and the Done button both end in onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        // Edge-to-edge full screen.
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        CompareAttemptsView(
            attempt, attempts,
            currentVersion = attempts.firstOrNull { it.isCurrent }?.version.orEmpty(),
            // The sheet fills its own surface.
            modifier = Modifier.fillMaxSize().appGround().sheetWindowInsets(),
            initialTarget = initialTarget,
            onDone = onDismiss,
        )
    }
}

@Composable
private fun Heads(
    rules: CompareAttempts,
    target: WorkoutAttempt,
    chooseSubject: (String) -> Unit,
    chooseTarget: (String) -> Unit,
) {
    val subject = rules.subject
    // The two attempts sit side-by-side on wide surfaces and stack one
    // above the other on compact ones.
    val stacked = LocalDensity.current.needsStackedLayout
    // Side-by-side cells share the row's intrinsic minimum height.
    AdaptiveStack(
        0.dp,
        rowAlignment = Alignment.Top,
        modifier = Modifier.appListBand().then(
            if (stacked) Modifier else Modifier.height(IntrinsicSize.Min)
        ),
    ) {
        // One list drives both cells: the subject gets the compare-this colour, the trailing rule
        // and the subject candidates, while the target gets the best colour and the full candidate
        // list.
        listOf(
            Triple(true, subject, "Compare from"),
            Triple(false, target, "Compare against"),
        ).forEach { (isSubject, attempt, label) ->
            HeadCell(
                rules = rules,
                colour = if (isSubject) AppTheme.Palette.compareThis else AppTheme.Palette.compareBest,
                label = rules.sideName(attempt),
                date = if (rules.isNamedByDate(attempt)) "" else rules.dateText(attempt),
                value = rules.score(attempt),
                sub = if (isSubject) rules.subtitle(attempt) else rules.targetSubtitle(attempt),
                trailingRule = isSubject,
                list = if (isSubject) rules.orderedSubjectCandidates else rules.orderedCandidates,
                chosen = attempt,
                name = label,
                choose = if (isSubject) chooseSubject else chooseTarget,
                modifier = Modifier.flexible().then(
                    if (stacked) Modifier else Modifier.fillMaxHeight(),
                ),
            )
        }
    }
}

// Draws a single repetition row with its number, both values and the delta.
@Composable
private fun RepRow(i: Int, mine: Int?, theirs: Int?, widest: Double, picked: Boolean, onClick: () -> Unit) {
    // A delta exists only when both figures are positive, the same rule used for widest, so bars
    // and their scale agree; mine 210 against theirs 198 gives +12.
    val delta = if (mine != null && theirs != null && mine > 0 && theirs > 0) mine - theirs else null
    val figure = AppTheme.Typography.callout.copy(fontFeatureSettings = "tnum")
    // The whole row is the tap target, so either repetition can be picked from anywhere along it.
    // appRowHighlight paints the selected rep as a resting wash behind the row's pressed feedback.
    Box(Modifier.fillMaxWidth().appRowHighlight(picked, AppTheme.Palette.ink)) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .appPress(AppPress.Row, onClick = onClick)
                .heightIn(min = AppTheme.Control.repRowHeight)
                .padding(horizontal = AppTheme.Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText("${i + 1}", color = AppTheme.Palette.inkFaint, style = AppTheme.Typography.footnote,
                modifier = Modifier.width(AppTheme.Control.repNumberColumn))
            // A missing figure is displayed as the formatting of 0 rather than left blank.
            AppText(LiveFormat.metric(mine ?: 0), style = figure, color = AppTheme.Palette.ink,
                textAlign = TextAlign.End, maxLines = 1, softWrap = false,
                modifier = Modifier.width(AppTheme.Control.repValueColumn))
            AppText(LiveFormat.metric(theirs ?: 0), style = figure, color = AppTheme.Palette.inkMuted,
                textAlign = TextAlign.End, maxLines = 1, softWrap = false,
                modifier = Modifier.width(AppTheme.Control.repValueColumn))
            DeltaBar(delta, widest, Modifier.weight(1f))
            // With no delta the text is empty, and when there is one it takes the same colour as
            // the bar beside it.
            AppText(delta?.let { signed(it) }.orEmpty(),
                style = AppTheme.Typography.callout.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum"),
                color = barColor(delta),
                textAlign = TextAlign.End, maxLines = 1, softWrap = false,
                modifier = Modifier.width(AppTheme.Control.repDeltaColumn))
        }
    }
}
