/*
 * Renders a compact best-ever records board and a single record's page of efforts, both driven by
 * sealed loading/failed/loaded states. The board groups record rows by erg type into menu
 * sections, and a row is pressable only when it carries a best effort. Each board row lays out a
 * name column and a headline, either side by side or stacked, with the best effort's facts
 * indented under the headline. The record page lists every effort and lets efforts with a stored
 * piece be picked for comparing. Which efforts are picked is held by the caller: the page reads
 * `picked` and reports taps through `onTogglePick` and `onCompare`.
 */
package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.RecordFormat
import app.zenmerex.android.sync.RecordBoardRow
import app.zenmerex.android.sync.RecordEffort
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.ListNoticeRow
import app.zenmerex.android.ui.shared.MenuDivider
import app.zenmerex.android.ui.shared.MenuSection
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.PBBadge
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.appRowHighlight
import app.zenmerex.android.ui.shared.needsStackedLayout
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Timer

/**
 * The compact best-ever board: one "Best ever" section per erg type, each record row carrying its
 * best value and date. A record without a best reads `— not rowed yet` and can't be opened.
 */
@Composable
fun RecordsBoard(
    state: RecordsState,
    modifier: Modifier = Modifier,
    /** Scope the board to one erg — `null` shows every erg, each under its own header when there
     *  is more than one. */
    erg: ErgType? = null,
    /** Drill into a record's detail. Rows without a best stay inert. */
    onOpen: (RecordBoardRow) -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        // Each of the three states replaces the whole body, so the spinner, the failure notice and
        // the sections never appear together.
        when (state) {
            RecordsState.Loading -> Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = AppTheme.Spacing.xl),
                contentAlignment = Alignment.Center,
            ) { Spinner() }
            is RecordsState.Failed -> ListNoticeRow("Couldn't load your records", state.message)
            is RecordsState.Loaded -> {
                // Optionally scope to one erg, then one section per erg type.
                val rows = if (erg != null) state.rows.filter { it.ergType == erg.raw } else state.rows
                // groupBy keeps the order in which each erg type first appears in the rows, so
                // sections follow the incoming row order and never re-sort. If the rows are empty,
                // or the erg filter matches nothing, no section is emitted and the board renders
                // empty.
                val ergGroups = rows.groupBy { it.ergType }.toList()
                // The erg suffix appears only with two or more groups; when `erg` is set there is
                // at most one group, so the title stays plain "Records". An erg type that
                // `ErgType.fromRaw` does not recognise falls back to its raw string in the title.
                ergGroups.forEach { (ergType, group) ->
                val title =
                    if (ergGroups.size > 1) "Records · ${ErgType.fromRaw(ergType)?.label ?: ergType}"
                    else "Records"
                MenuSection(title = title, detail = "Best ever") {
                    group.forEachIndexed { index, row ->
                        if (index > 0) {
                            // Dividers go only between rows, so a section with n rows draws n − 1
                            // dividers and none after the last row.
                            MenuDivider()
                        }
                        // Only rows with a best get the press modifier, which matches Headline
                        // drawing the chevron only when a best exists; a row without one has no
                        // click handler at all.
                        RecordRow(
                            record = row,
                            modifier = Modifier
                                .then(
                                    if (row.best != null) Modifier.appPress(
                                        AppPress.Row,
                                        onClick = { onOpen(row) },
                                    )
                                    else Modifier,
                                ),
                        )
                    }
                }
                }
            }
        }
    }
}

/**
 * One record row: the record's name next to its headline (best value and date), stacked when the
 * layout needs it; the best effort's facts (pace/watts · cold · source) sit under it when there is one.
 */
@Composable
fun RecordRow(record: RecordBoardRow, modifier: Modifier = Modifier) {
    // The name column scales with the font scale.
    val stackLayout = LocalDensity.current.needsStackedLayout
    // The name column widens with the system font scale. For example, a font scale of 1.3 makes it
    // 1.3 times `recordNameColumn`, so larger labels keep their space before the headline.
    val nameColumn = AppTheme.Control.recordNameColumn * LocalDensity.current.fontScale
    val best = record.best
    Column(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = AppTheme.ControlHeight.tap)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs)
            .semantics(mergeDescendants = true) { },
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight, Alignment.CenterVertically),
    ) {
        // In the stacked layout the name gets its own line and the headline takes the full width.
        // In the side-by-side layout the name column has a fixed width and the headline takes the
        // rest.
        if (stackLayout) {
            // Stacked: name on its own line, the full-width headline under it.
            AppText(
                text = record.label,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
            Headline(record, Modifier.fillMaxWidth())
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                verticalAlignment = Alignment.Top,
            ) {
                AppText(
                    record.label,
                    Modifier
                        .width(nameColumn)
                        .alignByBaseline(),
                    AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                )
                // weight(1f) lets the headline fill whatever width is left after the fixed name
                // column and the `xs` gap. Baseline alignment on both children lines the name up
                // with the headline text.
                Headline(record, Modifier.weight(1f).alignByBaseline())
            }
        }
        // Facts are drawn only for a row with a best effort. The start padding of nameColumn + xs
        // matches the name column's width plus the Row's `xs` spacing, so the facts line up under
        // the headline; when stacked there is no name column, so the padding is 0. On the board
        // `isBest` is false, so the "Best" badge never appears here.
        if (best != null) {
            EffortFacts(
                effort = best,
                label = record.label,
                isBest = false,
                modifier = Modifier.padding(
                    start = if (stackLayout) 0.dp else nameColumn + AppTheme.Spacing.xs,
                ),
            )
        }
    }
}

/** The record's headline — best-ever value and date, or a dash and "not rowed yet". */
@Composable
private fun Headline(record: RecordBoardRow, modifier: Modifier) {
    val best = record.best
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The value is formatted against the record's metric, so the same effort value can read
        // differently depending on that metric.
        if (best != null) {
            // One line, shrinking down to 70% before it clips.
            AppText(
                text = RecordFormat.value(record.metric, best.value),
                modifier = Modifier.alignByBaseline(),
                style = AppTheme.Typography.title3.copy(fontWeight = FontWeight.ExtraBold, fontFeatureSettings = "tnum"),
                maxLines = 1,
                minScale = 0.7f,
            )
            // The weighted spacer pushes the date and chevron to the trailing edge, whatever width
            // the value takes up.
            Spacer(Modifier.weight(1f))
            AppText(
                text = RecordFormat.date(best.startedAt, best.timezone),
                modifier = Modifier.alignByBaseline(),
                style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
            )
            // The chevron appears only in this branch, so only rows that can be opened show one.
            NavigationChevron()
        } else {
            // With no best, the dash and caption keep the same value/spacer/caption layout, so
            // rows with and without a best stay the same height and alignment.
            AppText(
                text = "—",
                modifier = Modifier.alignByBaseline(),
                style = AppTheme.Typography.title3.copy(fontWeight = FontWeight.ExtraBold),
                color = AppTheme.Palette.labelTertiary,
            )
            Spacer(Modifier.weight(1f))
            AppText(
                text = "not rowed yet",
                modifier = Modifier.alignByBaseline(),
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
}

/**
 * The context under an effort — its detail (pace/watts), a cold-start chip, an optional "Best"
 * badge, and its source, all in secondary caption text.
 */
@Composable
private fun EffortFacts(
    effort: RecordEffort,
    label: String,
    isBest: Boolean,
    modifier: Modifier = Modifier,
) {
    // FlowRow wraps the facts onto further lines when they don't fit the width, using `tight`
    // spacing between lines instead of clipping them.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight),
        itemVerticalAlignment = Alignment.Top,
    ) {
        AppText(
            text = RecordFormat.effortDetail(effort.pace, effort.watts),
            style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
            color = AppTheme.Palette.textSecondary,
        )
        // Passing the nullable flag straight through lets ColdChip decide; a false or null flag
        // adds nothing to the row.
        ColdChip(effort.cold)
        // The badge depends only on the caller's flag: the board always passes false, and the
        // record page passes true for the first effort.
        if (isBest) PBBadge("Best")
        AppText(
            text = RecordFormat.source(effort.source, effort.sessionTitle, label),
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
    }
}

/**
 * The "Cold" chip on an effort that began from rest; renders nothing otherwise. A capsule in
 * `coldWash` with `coldInk` text; screen readers hear "Cold start".
 */
@Composable
fun ColdChip(cold: Boolean?, modifier: Modifier = Modifier) {
    // Both false and null count as "not cold", so only an explicit true draws the chip.
    if (cold != true) return
    // RoundedCornerShape(50) rounds each corner by 50 percent of the chip's size, which gives a
    // capsule at any text width. The semantics description gives screen readers "Cold start"
    // instead of the visible "Cold".
    AppText(
        text = "Cold",
        modifier = modifier
            .semantics { contentDescription = "Cold start" }
            .background(AppTheme.Palette.coldWash, RoundedCornerShape(50))
            .padding(horizontal = AppTheme.Control.chipInsetH, vertical = AppTheme.Control.chipInsetVTall),
        style = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.ExtraBold),
        color = AppTheme.Palette.coldInk,
    )
}

/**
 * A record's own page: every effort with its value, date and facts, the first one badged "Best".
 * Efforts with a stored piece can be picked in pairs for comparing; each effort opens its session.
 */
@Composable
fun RecordView(
    label: String,
    state: RecordDetailState,
    modifier: Modifier = Modifier,
    /** Open an effort's own session. */
    onOpenSession: (RecordEffort) -> Unit = {},
    /** The effort ids picked for comparing — their rows are highlighted. */
    picked: List<String> = emptyList(),
    /** Pick/unpick an effort (by its id) for comparing; only efforts with a piece can be picked. */
    onTogglePick: (String) -> Unit = {},
    /** The "Compare …" button fired with the two picked efforts' piece ids. */
    onCompare: (String, String) -> Unit = { _, _ -> },
) {
    // The whole page, including the compare controls and every effort row, scrolls as one column.
    Column(
        modifier = modifier
            .fillMaxSize()
            .appGround()
            .verticalScroll(rememberScrollState()),
    ) {
        when (state) {
            RecordDetailState.Loading -> Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = AppTheme.Spacing.xl),
                contentAlignment = Alignment.Center,
            ) { Spinner() }
            is RecordDetailState.Failed -> ListNoticeRow("Couldn't load this record", state.message)
            is RecordDetailState.Loaded -> {
                // The metric comes from the record, not from each effort, so every effort's value
                // is formatted the same way.
                val efforts = state.detail.efforts
                val metric = state.detail.record.metric
                // With no efforts, the empty state replaces both the compare controls and the
                // section band.
                if (efforts.isEmpty()) {
                    EmptyStateView(
                        icon = Lucide.Timer,
                        title = "Not rowed yet",
                        message = "Row a $label, or let one be found inside a longer piece " +
                            "— the best stretch of any session counts.",
                    )
                } else {
                    // Comparing needs at least two efforts with a piece; two picks offer the
                    // compare door, otherwise a prompt shows how many are picked.
                    val comparableCount = efforts.count { it.pieceId != null }
                    // With fewer than two comparable efforts, neither the compare door nor the
                    // prompt is shown, since no pair could be formed.
                    if (comparableCount >= 2) {
                        // Picked ids are resolved in the order they were picked, and any id with
                        // no matching effort is dropped. For example, picked = [x, y], with both
                        // present, gives pair = [effortX, effortY].
                        val pair = picked.mapNotNull { id -> efforts.firstOrNull { it.id == id } }
                        // The door appears only when exactly two picked ids resolve; one pick,
                        // three picks, or a picked id not found among the efforts all fall through
                        // to the prompt.
                        if (pair.size == 2) {
                            // The first pick becomes `a` and the second becomes `b`, so both the
                            // title's date order and the argument order of `onCompare` follow pick
                            // order.
                            val (a, b) = pair[0] to pair[1]
                            CompareDoor(
                                title = "Compare ${RecordFormat.date(a.startedAt, a.timezone)} " +
                                    "with ${RecordFormat.date(b.startedAt, b.timezone)}",
                                onClick = { onCompare(a.pieceId ?: "", b.pieceId ?: "") },
                            )
                        } else {
                            // The prompt is given the raw length of `picked`, not the number of
                            // resolved efforts.
                            ComparePrompt(pickedCount = picked.size)
                        }
                    }
                    // The detail pluralises on the count: 1 gives "1 effort" and 3 gives "3
                    // efforts".
                    SectionBand(
                        title = "Every $label",
                        detail = if (efforts.size == 1) "1 effort" else "${efforts.size} efforts",
                    )
                    // `index == 0` is what grants the "Best" badge, so the order of `efforts`
                    // decides which effort is badged.
                    efforts.forEachIndexed { index, effort ->
                        val pieceId = effort.pieceId
                        // The presence of a pieceId decides the row shape. Comparable rows split
                        // into a pick target and a separate session door; the others are a single
                        // row that opens the session.
                        if (pieceId != null) {
                            // Comparable effort: the row body picks it, the session door opens it.
                            val isPicked = effort.id in picked
                            // The highlight sits on the outer Row, so a picked effort's whole row,
                            // including the session door, reads as selected.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .appRowHighlight(isPicked)
                                    .padding(end = AppTheme.Spacing.md),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The value/date body is the pick target, with its selected state
                                // exposed to accessibility.
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .appPress(
                                            AppPress.Row,
                                            onClick = { onTogglePick(effort.id) },
                                        )
                                        .defaultMinSize(minHeight = AppTheme.ControlHeight.tap)
                                        .padding(start = AppTheme.Spacing.md, top = AppTheme.Spacing.xs, end = AppTheme.Spacing.xs, bottom = AppTheme.Spacing.xs)
                                        .semantics(mergeDescendants = true) {
                                            // Accessibility state and hint track `isPicked`, so
                                            // the announced action flips between pick and unpick
                                            // on every toggle.
                                            selected = isPicked
                                            contentDescription = if (isPicked) "Tap to unpick" else "Tap to pick for comparing"
                                        },
                                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight, Alignment.CenterVertically),
                                ) {
                                    Row(
                                        modifier = Modifier,
                                        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        AppText(
                                            text = RecordFormat.value(metric, effort.value),
                                            modifier = Modifier.alignByBaseline(),
                                            style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"),
                                        )
                                        Spacer(Modifier.weight(1f))
                                        AppText(
                                            text = RecordFormat.date(effort.startedAt, effort.timezone),
                                            modifier = Modifier.alignByBaseline(),
                                            style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                                            color = AppTheme.Palette.textSecondary,
                                        )
                                    }
                                    // The facts sit inside the pick target's merged semantics, so
                                    // they are read together with the value and date.
                                    EffortFacts(effort = effort, label = label, isBest = index == 0)
                                }
                                // The separate session door.
                                SessionDoor(onClick = { onOpenSession(effort) })
                            }
                        } else {
                            // No piece stored: nothing to compare, so the whole row opens the
                            // session and carries the chevron.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .appPress(
                                        AppPress.Row,
                                        onClick = { onOpenSession(effort) },
                                    )
                                    .defaultMinSize(minHeight = AppTheme.ControlHeight.tap)
                                    .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs)
                                    .semantics(mergeDescendants = true) { },
                                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight, Alignment.CenterVertically),
                            ) {
                                // This mirrors the comparable row's value/date line but adds the
                                // chevron, since here the whole row is the navigation target.
                                Row(
                                    modifier = Modifier,
                                    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    AppText(
                                        text = RecordFormat.value(metric, effort.value),
                                        modifier = Modifier.alignByBaseline(),
                                        style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"),
                                    )
                                    Spacer(Modifier.weight(1f))
                                    AppText(
                                        text = RecordFormat.date(effort.startedAt, effort.timezone),
                                        modifier = Modifier.alignByBaseline(),
                                        style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                                        color = AppTheme.Palette.textSecondary,
                                    )
                                    // The chevron marks this row as opening the session;
                                    // comparable rows leave navigation to their separate session
                                    // door.
                                    NavigationChevron()
                                }
                                // The "Best" badge rule is the same as for comparable rows: only
                                // the first effort in the list gets it.
                                EffortFacts(effort = effort, label = label, isBest = index == 0)
                            }
                        }
                        // A hairline follows every effort, including the last, unlike the board,
                        // which draws dividers only between rows.
                        HairlineDivider()
                    }
                }
            }
        }
    }
}
