/*
 * Renders a Concept2 Logbook browse as a Compose screen: ImportFromConcept2View switches on
 * LogbookBrowseState to show a loading, failed, not-connected, empty or Browse body, and always
 * draws a search field along the bottom. Browse builds a banded lazy list on one of two axes. By
 * workout, it shows the groups filtered by the query, then the loose results. By date, it shows
 * the flat list that dated() builds from the loose results and every group run. The rows get their
 * wording from small helpers (faceLine, offerTags, pillState, day) that only read the host's
 * counts, offers and runs. The axis, the query and the open folds are all hoisted: the view reads
 * them and reports changes through callbacks.
 */
package app.zenmerex.android.ui.importing

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.sync.LogbookBrowse
import app.zenmerex.android.sync.LogbookGroup
import app.zenmerex.android.sync.LooseResult
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.DisclosureChevron
import app.zenmerex.android.ui.shared.SegmentPair
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRows
import app.zenmerex.android.ui.shared.errorFootnoteOverlay
import app.zenmerex.android.ui.shared.appGround

import com.composables.icons.lucide.Book
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Search
import com.composables.icons.lucide.TriangleAlert

import java.text.Normalizer

/**
 * The Concept2 Logbook importer: a browser over the host's [LogbookBrowse].
 * Every number in here is decided by the host; this view only presents it.
 */

/**
 * The footnote shown over a browse that still has rows when its last fetch
 * failed.
 */
const val COULD_NOT_REACH = "Couldn't reach your Concept2 Logbook."

/**
 * Top-level screen. The caller owns the axis, the query and the set of open junk folds, keyed by
 * group.key, and updates them from the callbacks. The staleFootnote chain yields COULD_NOT_REACH
 * only for a Loaded browse that has some groups or loose results and a non-null error. For
 * example, three groups with an error give the footnote, while zero groups, zero loose and an
 * error give null, because that case is shown as Unreachable instead.
 */
@Composable
fun ImportFromConcept2View(
    state: LogbookBrowseState,
    modifier: Modifier = Modifier,
    axis: ImportAxis = ImportAxis.Workout,
    onAxisChange: (ImportAxis) -> Unit = {},
    query: String = "",
    onQueryChange: (String) -> Unit = {},
    openJunk: Set<String> = emptySet(),
    onToggleJunk: (String) -> Unit = {},
    onOpenGroup: (LogbookGroup) -> Unit = {},
    onReload: () -> Unit = {},
) {
    // A non-empty browse whose fetch failed keeps its rows and gets a footnote.
    val staleFootnote =
        (state as? LogbookBrowseState.Loaded)?.browse
            ?.takeUnless { it.groups.isEmpty() && it.loose.isEmpty() }
            ?.let { if (it.error != null) COULD_NOT_REACH else null }
    // The footnote overlay sits on the outer box, so it covers the body and the search field
    // together. A null footnote is passed whenever there is nothing to flag.
    Box(modifier = modifier.fillMaxSize().appGround().errorFootnoteOverlay(staleFootnote)) {
        // Each state has exactly one body. Only Loaded carries a browse, so only Loaded can reach
        // the banded list.
        when (state) {
            LogbookBrowseState.Loading -> Centred {
                AppText(
                    "Loading your Logbook…",
                    style = AppTheme.Typography.body,
                    color = AppTheme.Palette.textSecondary,
                )
            }
            is LogbookBrowseState.Failed -> Centred { Unreachable(onReload) }
            // NotConnected offers no retry action, unlike Failed and the unreachable empty browse,
            // which both hand onReload to the button.
            LogbookBrowseState.NotConnected -> Centred { NotConnected() }
            is LogbookBrowseState.Loaded -> {
                val browse = state.browse
                // An empty browse with an error reads as unreachable. Without an error, it reads
                // as an empty Logbook whatever the query.
                if (browse.groups.isEmpty() && browse.loose.isEmpty()) {
                    // Empty("") is given an empty query on purpose, so the title is "Nothing in
                    // your Logbook yet" even while the user has text in the search field.
                    Centred {
                        // An empty browse with an error reads as unreachable,
                        // not as an empty Logbook.
                        if (browse.error != null) Unreachable(onReload) else Empty("")
                    }
                } else {
                    // Reached only when at least one group or loose result exists. The query is
                    // passed down and applied inside Browse, so a query that filters everything
                    // out still lands here.
                    Browse(browse, axis, onAxisChange, query, openJunk, onToggleJunk, onOpenGroup)
                }
            }
        }
        // Composed after the body, so it is drawn on top of it. Centred reserves SEARCH_FOOTPRINT
        // at the bottom so centred messages are not hidden behind the field.
        SearchField(query, onQueryChange, Modifier.align(Alignment.BottomCenter))
    }
}

/** Centre a body in the space above the search bar. */
@Composable
private fun Centred(content: @Composable () -> Unit) {
    // The bottom padding is the search field's footprint plus an xs gap. The centre point is
    // therefore the middle of the space still visible above the field.
    Box(
        modifier = Modifier.fillMaxSize().padding(bottom = SEARCH_FOOTPRINT + AppTheme.Spacing.xs),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Sums the field's height (ControlHeight.lg + tight) and its bottom padding (lg + micro), the same
 * four values SearchField uses. If either side changes, the other must follow. Being a getter, it
 * re-reads AppTheme each time it is used.
 */
private val SEARCH_FOOTPRINT: androidx.compose.ui.unit.Dp
    get() = AppTheme.ControlHeight.lg + AppTheme.Spacing.tight + AppTheme.Spacing.lg + AppTheme.Spacing.micro

@Composable
private fun Browse(
    browse: LogbookBrowse,
    axis: ImportAxis,
    onAxisChange: (ImportAxis) -> Unit,
    query: String,
    openJunk: Set<String>,
    onToggleJunk: (String) -> Unit,
    onOpenGroup: (LogbookGroup) -> Unit,
) {
    // Every band below goes into one LazyColumn. Each header and plain row has a fixed string key,
    // and each data row is keyed by its id, so items keep their identity when the query or the
    // axis changes.
    LazyColumn(modifier = Modifier.appBandedList()) {
        // The axis switch is the first item on both axes. The rest of the list is rebuilt from the
        // axis value that the caller passes back.
        bandedPlainRow("axis", null, false) {
            SegmentPair(ImportAxis.Workout, ImportAxis.Date, { it.label }, axis, onAxisChange, "Group the Logbook")
        }

        if (axis == ImportAxis.Workout) {
            // Only the group names are searched. An empty query returns the groups unchanged.
            val groups = browse.groups.filtered(query)
            // The subtitle counts the groups left after filtering. One gives "1 name" and three
            // give "3 names".
            bandHeader(
                "By workout",
                "${groups.size} name" + if (groups.size == 1) "" else "s",
                key = "by-workout",
            )
            // group.key serves as the lazy key and also as the member checked in openJunk, so a
            // fold stays open across recompositions and reorders.
            bandedRows(groups, key = { it.key }) { group ->
                GroupRow(group, group.key in openJunk, { onToggleJunk(group.key) }, { onOpenGroup(group) })
            }
            // The no-match message appears only when a non-empty query removed every group. With
            // an empty query and no groups, nothing is added, and the loose band below is shown
            // alone.
            if (groups.isEmpty() && query.isNotEmpty()) {
                bandedPlainRow("no-match") { Empty(query) }
            }

            // Loose results have no workout name to match, so their band is hidden while any query
            // is typed.
            if (browse.loose.isNotEmpty() && query.isEmpty()) {
                bandHeader("Not a workout", browse.loose.size.toString(), key = "loose")
                bandedRows(browse.loose, key = { it.logbookId }) { LooseRow(it) }
                bandedPlainRow("loose-footer") {
                    AppText(
                        "These had no workout name, so they stay as single results.",
                        style = AppTheme.Typography.caption,
                        color = AppTheme.Palette.textSecondary,
                    )
                }
            }
        } else {
            // The date axis ignores the query entirely. Every loose result and every group run,
            // kept or dropped, is listed.
            val rows = browse.dated()
            // The count is the full flattened size, so a group with 5 runs adds 5.
            bandHeader("Every result", rows.size.toString(), key = "every-result")
            bandedRows(rows, key = { it.logbookId }) { DatedRowView(it) }
        }
    }
}

/**
 * The name, summary, pill and chevron row is the only tap target that opens the group. The junk
 * fold below has its own click handler, so tapping it never opens the group.
 */
@Composable
private fun GroupRow(
    group: LogbookGroup,
    junkOpen: Boolean,
    onToggleJunk: () -> Unit,
    onOpen: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().appSectionBody(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onOpen),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            // weight(1f) gives the text column all the leftover width, which pushes the pill and
            // the chevron to the trailing edge. alignByBaseline lines the column's first baseline
            // up with the pill.
            Column(
                modifier = Modifier.weight(1f).alignByBaseline(),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
            ) {
                AppText(group.name, style = AppTheme.Typography.body.copy(fontWeight = FontWeight.SemiBold))
                AppText(
                    group.faceLine(),
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            }
            Spacer(Modifier.width(AppTheme.Spacing.sm))
            // The wrapping Box is what lets alignByBaseline apply to the pill inside the row's
            // baseline alignment.
            Box(Modifier.alignByBaseline()) {
                StatePill(group.pillState())
            }
            // Aligned at 80% of its own height, close to the text baseline.
            NavigationChevron(
                AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.alignBy { (it.measuredHeight * 0.8f).toInt() },
            )
        }

        // Holds only the tags for built_in and workout offers. When the list is empty, no flow row
        // is composed.
        val offers = group.offerTags()
        if (offers.isNotEmpty()) OfferTags(offers)

        // Only kept runs are listed openly. Dropped runs appear only inside the junk fold.
        group.runs.filter { it.kept }.forEach {
            SessionLine(it.date, it.distanceMeters, it.elapsedSeconds, it.completion, dimmed = false)
        }
        // The fold is composed only when at least one run was dropped, so its count never reads as
        // zero.
        if (group.counts.dropped > 0) JunkFold(group, junkOpen, onToggleJunk)
    }
}

/**
 * The group's tags as whole pills; the flow row keeps each one intact and
 * wraps the rest onto the next line.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OfferTags(tags: List<String>) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
    ) {
        tags.forEach { AppTag(it, kind = TagKind.Accent) }
    }
}

/** The abandoned sessions, folded away — they count, and they stay openable. */
@Composable
private fun JunkFold(group: LogbookGroup, open: Boolean, onToggle: () -> Unit) {
    // A header row toggles the fold. The dropped sessions follow only while open is true.
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
        Row(
            modifier = Modifier.clickable(role = Role.Button, onClick = onToggle),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed width and zero layout height, so the chevron never
            // changes the row's geometry; it is drawn centred on the row.
            Box(
                Modifier
                    .width(LABEL_ICON_COLUMN)
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints.copy(minHeight = 0, maxHeight = Int.MAX_VALUE))
                        // Reporting zero height and placing the content at minus half its height
                        // puts the content's centre on the box's top edge. For example, a 20px
                        // chevron is placed at -10. The row's vertical centring then puts that
                        // edge on the label's centre line.
                        layout(placeable.width, 0) {
                            placeable.place(0, -placeable.height / 2)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                DisclosureChevron(open, AppTheme.Typography.body.copy(fontWeight = FontWeight.Normal))
            }
            // One dropped run reads "1 abandoned start" and two read "2 abandoned starts".
            AppText(
                "${group.counts.dropped} abandoned " +
                    "start" + if (group.counts.dropped == 1) "" else "s",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
        if (open) {
            // This filters on dropped, where the open list filters on kept. The two lists are
            // separate filters over the same runs.
            group.runs.filter { it.dropped }.forEach {
                SessionLine(it.date, it.distanceMeters, it.elapsedSeconds, it.completion, dimmed = true)
            }
        }
    }
}

/**
 * A dimmed line uses the tertiary colour and normal weight. A normal line uses the secondary
 * colour, with the primary colour and semibold weight for the date. The "tnum" feature gives
 * tabular digits, so the numbers stay in columns across stacked lines.
 */
@Composable
private fun SessionLine(date: String, meters: Double, seconds: Double, completion: Double?, dimmed: Boolean) {
    val tone = if (dimmed) AppTheme.Palette.labelTertiary else AppTheme.Palette.textSecondary
    val weight = if (dimmed) FontWeight.Normal else FontWeight.SemiBold
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.Top,
    ) {
        AppText(
            day(date),
            style = AppTheme.Typography.caption.copy(fontWeight = weight, fontFeatureSettings = "tnum"),
            color = if (dimmed) AppTheme.Palette.labelTertiary else AppTheme.Palette.textPrimary,
        )
        // The middle text takes the spare width, so the completion figure stays against the
        // trailing edge.
        AppText(
            "${DistanceDisplay.string(meters)} · ${LiveFormat.hms(seconds)}",
            modifier = Modifier.weight(1f),
            style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
            color = tone,
        )
        Spacer(Modifier.width(AppTheme.Spacing.xs))
        // A null completion shows an em dash, so every line ends with the same kind of column.
        AppText(
            completion?.let { CompletionDisplay.string(it) } ?: "—",
            style = AppTheme.Typography.caption.copy(fontWeight = weight, fontFeatureSettings = "tnum"),
            color = tone,
        )
    }
}

/**
 * A loose result has no name, so its first line is the date. Its pill takes the host's state
 * string directly.
 */
@Composable
private fun LooseRow(result: LooseResult) {
    Row(
        modifier = Modifier.fillMaxWidth().appSectionBody(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        ) {
            AppText(day(result.date), style = AppTheme.Typography.body)
            AppText(
                "${DistanceDisplay.string(result.distanceMeters)} · ${LiveFormat.hms(result.elapsedSeconds)}",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
        Spacer(Modifier.width(AppTheme.Spacing.sm))
        StatePill(result.state)
    }
}

/**
 * One result in the flat By-date list.
 */
@Composable
private fun DatedRowView(row: DatedRow) {
    Row(
        modifier = Modifier.fillMaxWidth().appSectionBody(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        ) {
            // An unnamed result reads "No workout name", in the plain weight
            // and the secondary colour.
            AppText(
                row.name ?: "No workout name",
                style = AppTheme.Typography.body.copy(
                    fontWeight = if (row.name == null) FontWeight.Normal else FontWeight.SemiBold,
                ),
                color = if (row.name == null) AppTheme.Palette.textSecondary else AppTheme.Palette.textPrimary,
            )
            // The summary already holds the date, distance and time, as built in dated(), so the
            // date is not drawn separately here.
            AppText(
                row.summary,
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
        Spacer(Modifier.width(AppTheme.Spacing.sm))
        StatePill(row.state)
    }
}

/**
 * "rowed" is shown as "rowed here" with the strong kind, and "imported" gets the success kind. Any
 * other string is shown as it stands with the neutral kind.
 */
@Composable
private fun StatePill(state: String) {
    AppTag(
        text = if (state == "rowed") "rowed here" else state,
        kind = when (state) {
            "rowed" -> TagKind.Strong
            "imported" -> TagKind.Success
            else -> TagKind.Neutral
        },
    )
}

// MARK: - Empty states

@Composable
private fun Empty(query: String) {
    // An empty query gives the empty-Logbook wording. Any other query gives the no-match wording,
    // and the query text itself is never displayed.
    EmptyStateView(
        icon = Lucide.Book,
        title = if (query.isEmpty()) "Nothing in your Logbook yet" else "No workouts by that name",
        message =
            if (query.isEmpty()) {
                "Results you row with a workout name land here, and this is where they become ZenmeRex workouts."
            } else {
                "Try a different name."
            },
    )
}

@Composable
private fun NotConnected() {
    EmptyStateView(
        icon = Lucide.Link,
        title = "No Concept2 Logbook connected",
        message = "Connect one in You → Connection, and the results in it can be imported here.",
    )
}

@Composable
private fun Unreachable(onReload: () -> Unit) {
    // The button only calls onReload. Any retry and the state that follows it are left to the
    // caller.
    EmptyStateView(
        icon = Lucide.TriangleAlert,
        title = "Couldn't reach your Concept2 Logbook",
        message = "Check the connection in You → Connection, then pull to try again.",
        cta = { AppButton("Try again", onClick = onReload, variant = ButtonVariant.Secondary) },
    )
}

/**
 * The first padding insets the pill from the screen edges. Height, shadow and background then
 * apply to the inset pill, and the last padding spaces the icon and text inside it.
 */
@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Typing edits the query through onQueryChange.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.Spacing.lg + AppTheme.Spacing.micro)
                .padding(bottom = AppTheme.Spacing.lg + AppTheme.Spacing.micro)
                .height(AppTheme.ControlHeight.lg + AppTheme.Spacing.tight)
                .shadow(AppTheme.Spacing.micro, AppTheme.Shape.continuous(AppTheme.Radius.pill))
                .background(AppTheme.Palette.cardInner)
                .padding(horizontal = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(
            Lucide.Search,
            "Find a session by name",
            tint = AppTheme.Palette.textSecondary,
            font = AppTheme.Typography.body,
        )
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            textStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textPrimary),
            singleLine = true,
            cursorBrush = SolidColor(AppTheme.Palette.accent),
            decorationBox = { field ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn in the same Box as field() and only while the query
                    // is empty. It vanishes on the first typed character.
                    if (query.isEmpty()) {
                        AppText(
                            text = "Find a session by name",
                            style = AppTheme.Typography.body,
                            color = AppTheme.Palette.textSecondary,
                            maxLines = 1,
                        )
                    }
                    field()
                }
            },
        )
    }
}

// MARK: - Search, and the face of a group

/**
 * A plain name search. Both sides are folded — NFD with the combining marks
 * stripped, then lowercased — so an accented name matches a plain-ASCII query.
 */
fun List<LogbookGroup>.filtered(query: String): List<LogbookGroup> {
    // Returns the same list instance when the query is empty, so no filtering work is done.
    if (query.isEmpty()) return this
    // The query is folded once, not once for each group compared.
    val wanted = query.folded()
    // Matches anywhere in the name: the folded query "row" matches "Morning Row".
    return filter { it.name.folded().contains(wanted) }
}

/**
 * NFD splits an accented letter into its base letter and a combining mark (\p{Mn}), which the
 * regex then removes before lowercasing. For example, "Café" becomes "Cafe" and then "cafe".
 */
private fun String.folded(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "").lowercase()

fun LogbookBrowse.dated(): List<DatedRow> =
    (
        loose.map {
            // Each row is paired with its raw date so the sort can use it, and the date is dropped
            // again by the final map.
            it.date to
                DatedRow(
                    it.logbookId,
                    name = null,
                    // The shared spellings (DistanceDisplay / LiveFormat).
                    summary = "${day(it.date)} · ${DistanceDisplay.string(it.distanceMeters)} · ${LiveFormat.hms(it.elapsedSeconds)}",
                    state = it.state,
                )
        } +
            groups.flatMap { group ->
                group.runs.map {
                    // Group runs are included whether kept or dropped, and each is named after its
                    // group.
                    it.date to
                        DatedRow(
                            it.logbookId,
                            name = group.name,
                            summary = "${day(it.date)} · ${DistanceDisplay.string(it.distanceMeters)} · ${LiveFormat.hms(it.elapsedSeconds)}",
                            state = it.state,
                        )
                }
            }
    )
        .sortedByDescending { it.first }
        .map { it.second }

/** E.g. "12 sessions · 2 names · borrowed step · last 2025-04-20", in reading order. */
fun LogbookGroup.faceLine(): String {
    // The kept count always comes first. For example, 12 kept runs, one merge offer, one format
    // and one borrowed step give "12 sessions · 2 names · borrowed step · last …".
    val parts = mutableListOf("${counts.kept} session" + if (counts.kept == 1) "" else "s")
    val merges = offers.count { it.kind == "merge" }
    // One merge offer means two names, the group's own name plus the merged one, hence merges + 1.
    if (merges > 0) parts.add("${merges + 1} names")
    if (plan.formats > 1) parts.add("${plan.formats} formats")
    if (plan.borrowed > 0) parts.add("borrowed step")
    // The first run's date is shown as "last". A group with no runs simply leaves this part out.
    runs.firstOrNull()?.date?.let { parts.add("last ${day(it)}") }
    return parts.joinToString(" · ")
}

/** The tags for a group's offers: built-in and saved workouts get one, other kinds none. */
fun LogbookGroup.offerTags(): List<String> =
    offers.mapNotNull {
        // Any other offer kind, including merge, produces no tag. Merges are counted in faceLine
        // instead.
        when (it.kind) {
            "built_in" -> "ZenmeRex has this"
            "workout" -> "you have this"
            else -> null
        }
    }

/** The state pill's word: rowed, else imported when nothing new is left, else new. */
fun LogbookGroup.pillState(): String =
    when {
        // Checked in order, so a single rowed run beats any imported or new count. With rowed 0,
        // new 0 and imported 3 the word is "imported", and with all three at 0 it falls through to
        // "new".
        counts.rowed > 0 -> "rowed"
        counts.new == 0 && counts.imported > 0 -> "imported"
        else -> "new"
    }

/**
 * Keeps the first ten characters, the length of "YYYY-MM-DD". A shorter string is returned whole.
 */
fun day(date: String): String = date.take("YYYY-MM-DD".length)

/** Width of the fold row's chevron column. */
private val LABEL_ICON_COLUMN = 28.dp
