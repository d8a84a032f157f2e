/*
 * Draws a club's home screen as one lazy, banded list. When the club's detail has loaded, its
 * fields take precedence over the summary's. The sections are emitted in a fixed order: head,
 * members row, one section per series, the always-open board, recent activity and the week's top
 * list. The series and board sections draw on a shared ClubDetailPage. View-local state holds the
 * top-list sort and the workout waiting for removal; the page's onRemove sets that workout, and
 * the confirm alert drawn after the list calls removeWorkout only once it is confirmed. The same
 * feed row also serves the full recent-activity screen, and small pure helpers build the removal
 * wording, the restore list, the removal gate and the role line.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import app.zenmerex.android.sync.ClubActivity
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubTopSort
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.BandPosition
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ClubPicture
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.SegmentPair
import app.zenmerex.android.ui.shared.SegmentSize
import app.zenmerex.android.ui.shared.LoadingRows
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import com.composables.icons.lucide.LayoutList
import com.composables.icons.lucide.Lucide
import java.time.Instant
import java.util.UUID

/** A club's home — identity head, members row, the series sections, the always-open board, recent activity and the week's top list. */
@Composable
fun ClubDetailView(
    club: ClubSummary,
    state: ClubDetailState,
    modifier: Modifier = Modifier,
    actions: ClubDetailActions = ClubDetailActions.None,
    pb5kSeconds: Int? = null,
    ownResults: Map<UUID, LeaderEntry> = emptyMap(),
    now: Instant = Instant.now(),
    activity: ClubActivity? = null,
    removed: List<ClubWorkoutItem> = emptyList(),
) {
    // A null detail means it has not loaded yet; until then every resolved value below falls back
    // to the club summary.
    val detail = state.detail
    // The top list's sort — view-local state.
    var topSort by remember { mutableStateOf(ClubTopSort.Meters) }
    // Before the detail arrives, admin rights come from the summary's role string, so admin-only
    // controls can appear early. Ownership has no summary source, so it reads false until the
    // detail loads.
    val isAdmin = detail?.isAdmin ?: (club.role == "admin")
    val isOwner = detail?.isOwner ?: false
    // Once loaded, the detail's fields win over the summary's; the schedule follows the detail's
    // timezone, falling back to the summary's.
    val name = detail?.name ?: club.name
    val colour = detail?.brandColour ?: club.brandColour
    val memberCount = detail?.memberCount ?: club.memberCount
    // Keyed on both time zones, so the schedule is rebuilt only when one of them changes. Once the
    // detail exists, its zone is tried first; if ClubSchedule.of returns null for it, the
    // summary's id and zone are used, just as before the detail loads.
    val schedule = remember(detail?.timeZone, club.timeZone) {
        if (detail != null) ClubSchedule.of(detail.timeZone) ?: ClubSchedule.of(club.id, club.timeZone)
        else ClubSchedule.of(club.id, club.timeZone)
    }

    // The workout awaiting removal confirmation.
    var removing by remember(club.id) { mutableStateOf<ClubWorkoutItem?>(null) }

    // The page is rebuilt on every composition so its sections always see the current resolved
    // name, colour, admin flag and removed list. Its onRemove only records the workout; nothing is
    // removed until the alert below confirms it.
    val page = ClubDetailPage(
        club = club,
        state = state,
        actions = actions,
        pb5kSeconds = pb5kSeconds,
        ownResults = ownResults,
        now = now,
        schedule = schedule,
        name = name,
        colour = colour,
        isAdmin = isAdmin,
        onRemove = { removing = it },
        removed = removed,
    )

    // Items are emitted in reading order, and every key passed below must stay unique across all
    // sections, because LazyColumn rejects duplicate keys.
    LazyColumn(modifier.appBandedList()) {
        bandedPlainRow("head") {
            androidx.compose.foundation.layout.Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.smPlus),
            ) {
                // The resolved name is used here and for the picture, so both switch together when
                // the detail arrives.
                AppText(name, style = AppTheme.Typography.pageTitle)
                AdaptiveStack(spacing = AppTheme.Spacing.sm, modifier = Modifier.fillMaxWidth()) {
                    // The image flag and version come from the detail once it has loaded, so a
                    // newer image version replaces the summary's.
                    ClubPicture(
                        clubID = club.id,
                        name = name,
                        colour = colour,
                        hasImage = detail?.hasImage ?: club.hasImage,
                        size = AppTheme.ControlHeight.lg,
                        imageVersion = detail?.imageVersion ?: club.imageVersion,
                    )
                    androidx.compose.foundation.layout.Column(
                        modifier = Modifier.flexible(),
                        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                    ) {
                        // Only a count of exactly one drops the plural: 1 gives "1 member" and 0
                        // gives "0 members".
                        AppText(
                            "$memberCount member${if (memberCount == 1) "" else "s"}",
                            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                        )
                        // This week's dates and figures, spoken as one phrase.
                        activity?.week?.let { week ->
                            schedule.weekDates(week)?.let { dates ->
                                androidx.compose.foundation.layout.Column(
                                    modifier = Modifier.semantics(mergeDescendants = true) {
                                        // The two visible lines are merged into one spoken phrase.
                                        // It prefers the fuller weekLine and uses the dates alone
                                        // when weekLine is null. The whole block is skipped when
                                        // there is no week or weekDates returns null.
                                        contentDescription = schedule.weekLine(week) ?: dates
                                    },
                                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                                ) {
                                    // Tabular figures ("tnum") keep digits at a fixed width, so
                                    // the dates and figures line up.
                                    AppText(
                                        text = dates,
                                        style = AppTheme.Typography.footnote.copy(
                                            fontFeatureSettings = "tnum",
                                        ),
                                        color = AppTheme.Palette.inkMuted,
                                    )
                                    AppText(
                                        text = schedule.weekFigures(week),
                                        style = AppTheme.Typography.footnote.copy(
                                            fontFeatureSettings = "tnum",
                                        ),
                                        color = AppTheme.Palette.inkMuted,
                                    )
                                }
                            }
                        }
                        // The role line, naming the erg too.
                        AppText(
                            text = roleLine(isAdmin, isOwner, erg = detail?.ergType ?: club.ergType),
                            style = AppTheme.Typography.footnote,
                            color = AppTheme.Palette.textSecondary,
                        )
                    }
                }
            }
        }

        // Members — one framed row between the head and the series.
        membersRowSection(memberCount, actions)

        // One section per series.
        state.series.forEach { s -> with(page) { seriesSection(s) } }
        // The always-open board comes after every series section and uses the same page.
        with(page) { alwaysOpenSection() }
        // A null activity or feed becomes an empty list, and activitySection then emits nothing at
        // all.
        activitySection(actions = actions, all = activity?.feed.orEmpty(), schedule = schedule, now = now)
        // A new sort is written back to topSort, which recomposes the list and re-sorts the rows.
        topListSection(activity, schedule, topSort) { topSort = it }
    }

    // Removal asks for confirmation first.
    removing?.let { w ->
        ClubAlert(
            title = "Remove ${w.title}?",
            message = removalMessage(w),
            confirmTitle = "Remove",
            onCancel = { removing = null },
            onConfirm = {
                removing = null
                actions.removeWorkout(w)
            },
            destructive = true,
        )
    }
}

/** One framed row leading to the members directory. */
private fun LazyListScope.membersRowSection(
    memberCount: Int,
    actions: ClubDetailActions,
) {
    // A fixed gap that separates the head from the framed members band.
    item(key = "members-air") {
        Spacer(modifier = androidx.compose.ui.Modifier.height(AppTheme.Spacing.sm))
    }
    // BandPosition.Only frames this single row as a complete band on its own.
    bandedRow("members", position = BandPosition.Only) {
        Row(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = actions::openMembers)
                .padding(horizontal = AppTheme.Spacing.md)
                .heightIn(min = AppTheme.Control.actionRowHeight),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted label takes all spare width, which pushes the chevron to the trailing
            // edge.
            AppText(
                "Members · $memberCount",
                modifier = Modifier.weight(1f),
                style = AppTheme.Typography.body.copy(fontWeight = FontWeight.SemiBold),
            )
            NavigationChevron()
        }
    }
}

/** Recent activity — up to five rows, then a See all row when there are more. */
private fun androidx.compose.foundation.lazy.LazyListScope.activitySection(
    actions: ClubDetailActions, all: List<ClubActivity.FeedItem>, schedule: ClubSchedule, now: Instant,
) {
    // The section shows at most five items, and "more" is true only when some were cut. For
    // example, 7 items give 5 rows plus See all, while exactly 5 give no See all row.
    val feed = all.take(5)
    val more = all.size > feed.size
    // An empty feed returns before the header is added, so the section disappears entirely instead
    // of showing an empty band.
    if (feed.isEmpty()) return
    bandHeader("Recent activity", "latest", "band-activity")
    feed.forEachIndexed { index, item ->
        bandedRow("feed-${item.sessionId}", leadingRule = index == 0) {
            ClubFeedRow(item, schedule, now)
        }
    }
    if (more) {
        // The "feed-more" key cannot clash with the session rows, which are all prefixed "feed-"
        // followed by an id.
        bandedRow("feed-more") {
            Row(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button, onClick = actions::openActivity)
                    .padding(horizontal = AppTheme.Spacing.md)
                    .heightIn(min = AppTheme.Control.actionRowHeight),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    "See all recent activity",
                    modifier = Modifier.weight(1f),
                    style = AppTheme.Typography.body.copy(fontWeight = FontWeight.SemiBold),
                )
                NavigationChevron()
            }
        }
    }
}

/**
 * One feed row: the name (when there is one), the workout title, the note and the time on the left,
 * the value figure on the right.
 */
@Composable
internal fun ClubFeedRow(item: ClubActivity.FeedItem, schedule: ClubSchedule, now: Instant) {
    // An empty note is treated the same as no note, so it neither shows nor enters the spoken
    // label.
    val note = item.note?.ifEmpty { null }
    // moment() formats the rowed time relative to the given now, and both screens pass that value
    // through.
    val time = schedule.moment(item.rowedAt, now = now)
    // The whole row is spoken as one phrase.
    val label = listOfNotNull(
        item.name.ifEmpty { null }, item.workoutTitle, item.valueStr.ifEmpty { null }, note, time,
    ).joinToString(", ")
    Row(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .heightIn(min = AppTheme.Control.logRowHeight)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs)
            .semantics(mergeDescendants = true) { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            // When named, the name leads (strong) and the workout title rides beneath, muted.
            item.name.ifEmpty { null }?.let {
                AppText(
                    it,
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.textPrimary,
                )
            }
            // The title takes the leading weight and primary colour only when there is no name;
            // otherwise it is muted beneath the name.
            AppText(
                item.workoutTitle,
                style = if (item.name.isEmpty()) AppTheme.Typography.subheadline.copy(
                    fontWeight = FontWeight.SemiBold,
                ) else AppTheme.Typography.subheadline,
                color = if (item.name.isEmpty()) AppTheme.Palette.textPrimary else AppTheme.Palette.inkMuted,
            )
            note?.let {
                // The note on an uncounted item is emphasised as a warning; otherwise it rides muted.
                AppText(
                    it,
                    style = AppTheme.Typography.caption.copy(
                        fontWeight = if (item.counted) FontWeight.Normal else FontWeight.SemiBold,
                    ),
                    color = if (item.counted) AppTheme.Palette.inkMuted else AppTheme.Palette.warning,
                )
            }
            AppText(
                time,
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.inkFaint,
            )
        }
        // When the value is empty, the figure is left out, and the weighted column fills the whole
        // row.
        if (item.valueStr.isNotEmpty()) {
            AppText(
                item.valueStr,
                style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textPrimary,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

/** The club's full recent-activity list; a null feed is still loading, an empty one has nothing rowed. */
@Composable
fun ClubRecentActivityView(
    clubName: String,
    feed: List<ClubActivity.FeedItem>?,
    schedule: ClubSchedule,
    modifier: Modifier = Modifier,
    now: Instant = Instant.now(),
) {
    // A null feed counts as empty here, but it stays distinct below so that loading and "nothing
    // rowed" render differently.
    val shown = feed.orEmpty()
    LazyColumn(modifier.appBandedList()) {
        bandedPlainRow("head") {
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
                AppText(
                    clubName,
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.inkMuted,
                )
                AppText("Recent activity", style = AppTheme.Typography.pageTitle)
            }
        }
        // The count appears only when there are items; an empty or still-loading feed shows a bare
        // band header.
        bandHeader("Latest", if (shown.isEmpty()) null else shown.size.toString(), "band-latest")
        if (shown.isEmpty()) {
            bandedPlainRow("empty") {
                // A non-null empty list means the club truly has nothing rowed, while null means
                // the feed is still being fetched.
                if (feed != null) {
                    EmptyStateView(
                        icon = Lucide.LayoutList,
                        title = "Nothing rowed yet.",
                        compact = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    LoadingRows()
                }
            }
        }
        // Unlike the detail screen, this list has no cap: every item gets a row, keyed by session
        // id.
        shown.forEachIndexed { index, item ->
            bandedRow("feed-${item.sessionId}", leadingRule = index == 0) {
                ClubFeedRow(item, schedule, now)
            }
        }
    }
}

/** This week's top list: a sticky band with the sort switch, the week's dates, then one row per rower. */
private fun LazyListScope.topListSection(
    activity: ClubActivity?,
    schedule: ClubSchedule,
    sort: ClubTopSort,
    onSortChange: (ClubTopSort) -> Unit,
) {
    // A null activity or top list gives an empty list to sort, which ends the section at the next
    // line.
    val rows = sort.sorted(activity?.top.orEmpty())
    // With no rows, even the sticky band and its sort switch are skipped.
    if (rows.isEmpty()) return
    // The band stays pinned at the top while the ranked rows scroll beneath it.
    stickyHeader(key = "band-top") {
        SectionBand("This week", modifier = Modifier.appGround()) {
            // The switch offers every ClubTopSort entry, labelled by its label, with the current
            // sort selected.
            SegmentPair(
                ClubTopSort.entries.toList(),
                { it.label },
                sort,
                onSortChange,
                "Sort the week by",
                size = SegmentSize.Mini,
            )
        }
    }
    // The dates row appears only when a week is present and weekDates can format it; it then
    // carries the section's leading rule.
    activity?.week?.let { week ->
        schedule.weekDates(week)?.let { dates ->
            bandedRow("top-dates", leadingRule = true) {
                AppText(
                    dates,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs),
                    style = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum"),
                    color = AppTheme.Palette.inkMuted,
                )
            }
        }
    }
    // The rank is the 1-based position after sorting, so changing the sort renumbers the rows,
    // while the keys stay tied to each user id.
    rows.forEachIndexed { index, row ->
        bandedRow("top-${row.userId}") {
            TopRowView(row, index + 1)
        }
    }
    // A trailing gap closes the section; it is keyed so it stays apart from the row keys.
    item(key = "top-caption") {
        Spacer(modifier = Modifier.height(AppTheme.Spacing.sm))
    }
}

/** One ranked rower; the viewer's own row is washed, and a rower with no sessions reads quiet. */
@Composable
private fun TopRowView(row: ClubActivity.TopRow, rank: Int) {
    // A rower with zero sessions is drawn in the secondary colour throughout, while still holding
    // a rank.
    val quiet = row.sessions == 0
    // Only the viewer's own row gets the wash background; every other row stays transparent.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (row.isMe) AppTheme.Palette.hairlineWash else Color.Transparent)
            .heightIn(min = AppTheme.ControlHeight.tap)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs)
            .semantics(mergeDescendants = true) {
                // The spoken label puts the rank first, then the name and all three figures in the
                // order they are shown.
                contentDescription = "$rank. ${row.name}, ${row.wattsStr}, ${row.timeStr}, ${row.metersStr}"
            },
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        // A minimum width with end alignment keeps one- and two-digit ranks right-aligned in a
        // column.
        AppText(
            rank.toString(),
            modifier = Modifier.widthIn(min = AppTheme.Spacing.lg),
            style = AppTheme.Typography.subheadline.copy(
                fontWeight = FontWeight.Bold,
                fontFeatureSettings = "tnum",
            ),
            color = AppTheme.Palette.textSecondary,
            textAlign = TextAlign.End,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            // The viewer's own name gains " · you" and bold weight; the colour depends only on
            // whether the row is quiet.
            AppText(
                if (row.isMe) "${row.name} · you" else row.name,
                style = AppTheme.Typography.subheadline.copy(
                    fontWeight = if (row.isMe) FontWeight.Bold else FontWeight.SemiBold,
                ),
                color = if (quiet) AppTheme.Palette.textSecondary else AppTheme.Palette.textPrimary,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
                // Each figure has its own fixed width, so watts, time and metres stay in aligned
                // columns across all rows.
                TopFigure(row.wattsStr, AppTheme.Control.topListWatts, quiet)
                TopFigure(row.timeStr, AppTheme.Control.topListTime, quiet)
                TopFigure(row.metersStr, AppTheme.Control.topListMeters, quiet)
            }
        }
    }
}

/** One fixed-width figure in a top row, shrinking to fit on a single line. */
@Composable
private fun TopFigure(text: String, width: Dp, quiet: Boolean) {
    // The fixed width and the single, unwrapped line leave shrinking as the only way to fit:
    // minScale lets text go down to 70% of its size.
    AppText(
        text,
        modifier = Modifier.width(width),
        style = AppTheme.Typography.subheadline.copy(
            fontWeight = FontWeight.SemiBold,
            fontFeatureSettings = "tnum",
        ),
        color = if (quiet) AppTheme.Palette.textSecondary else AppTheme.Palette.textPrimary,
        maxLines = 1,
        softWrap = false,
        minScale = 0.7f,
    )
}

/** Pure: the removal alert's message — the series it leaves and what goes with it. */
internal fun removalMessage(w: ClubWorkoutItem): String {
    // The series sentence is added only when the workout belongs to a series. For example, the
    // series "A" and "B" with 3 efforts give "It leaves A, B. 3 efforts and its board go with it."
    val parts = buildList {
        val series = w.series.orEmpty().map { it.seriesName }
        if (series.isNotEmpty()) add("It leaves ${series.joinToString(", ")}.")
        // A null or zero effort count falls back to the board-only sentence, and exactly one
        // effort is singular.
        val efforts = w.effortCount
        add(
            if (efforts != null && efforts > 0) {
                "${efforts} effort${if (efforts == 1) "" else "s"} and its board go with it."
            } else "Its board goes with it.",
        )
    }
    // The sentences are joined with single spaces, so a workout in no series yields just the board
    // sentence.
    return parts.joinToString(" ")
}

/** Pure: the removal toast's line. */
internal fun removedLine(title: String): String = "$title removed"

/** Pure: the restored item back at the end of the list, replacing any item with the same id. */
internal fun reinserting(restored: ClubWorkoutItem, into: List<ClubWorkoutItem>): List<ClubWorkoutItem> =
    into.filter { it.id != restored.id } + restored

/** The remove affordance gate: admins only, and never for a workout that belongs to a series. */
internal fun offersRemoval(isAdmin: Boolean, seriesId: java.util.UUID?): Boolean =
    isAdmin && seriesId == null

/**
 * The role line's words: the owner wording before the admin wording, else member. When the club's
 * [erg] is known ("you are a member · Concept2") its label follows after a "·"; a null erg keeps the
 * bare role line.
 */
internal fun roleLine(isAdmin: Boolean, isOwner: Boolean, erg: app.zenmerex.android.domain.ErgType? = null): String {
    // Ownership is checked before admin, so an owner who is also an admin reads "you own it".
    val role = when {
        isOwner -> "you own it"
        isAdmin -> "you are an admin"
        else -> "you are a member"
    }
    // With a known erg, its label follows the role after " · "; without one, the bare role line is
    // returned.
    return if (erg != null) "$role · ${erg.label}" else role
}
