@file:JvmName("ClubScheduleKt")

package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.ScheduleState
import app.zenmerex.android.sync.SeriesPlacement
import java.time.Instant
import java.util.UUID

/**
 * The series entry of a workout — from its placements when the backend sends
 * them (`series`), otherwise from the legacy fields `(seriesId,
 * seriesPosition, seriesPlaceCount, opensAt, closesAt, state)`.
 *
 * With placements, a null [seriesId] yields an entry only when the item is in
 * no series; otherwise the placement [seriesId] names, or null when none does.
 * Without placements, a [seriesId] other than the item's own yields null.
 */
fun ClubWorkoutItem.entry(seriesId: UUID?): ClubSeriesEntry? =
    when (val list = series) {
        null -> {
            // In the legacy shape, a null seriesId returns the item's own entry even when the item
            // sits in a series.
            if (seriesId != null && seriesId != this.seriesId) null
            else ClubSeriesEntry(this.seriesId, seriesPosition, seriesPlaceCount, opensAt, closesAt, state)
        }
        else -> {
            if (seriesId == null) {
                if (list.isEmpty()) ClubSeriesEntry(null, null, null, opensAt, closesAt, state) else null
            } else {
                // Only the first placement with a matching seriesId is used; later duplicates are
                // ignored.
                list.firstOrNull { it.seriesId == seriesId }
                    ?.let { ClubSeriesEntry(it.seriesId, it.position, it.placeCount, it.opensAt, it.closesAt, it.state) }
            }
        }
    }

/**
 * Open for members: the entry's state is Open or Always. Without a
 * [seriesId] the item's own window is checked first; an entry with no state
 * falls back to the item's availability.
 */
fun ClubWorkoutItem.isOpenForMembers(seriesId: UUID?, now: Instant = Instant.now()): Boolean {
    // Without a seriesId the own window wins. The fallback entry(null) exists only when placements
    // are absent or the list is empty. No entry at all means not open.
    val placement = (if (seriesId == null) ownEntry(now) ?: entry(null) else entry(seriesId)) ?: return false
    return when (placement.state) {
        ScheduleState.Upcoming, ScheduleState.Closed -> false
        ScheduleState.Open, ScheduleState.Always -> true
        null -> available // windowless item
    }
}

/** The entry for the item's own window, when that window was sent and the
 * item stands on its own while also sitting in series. The entry names no
 * series ([ClubSeriesEntry.seriesId] is null) and its state is derived from
 * the own window against [now]. */
fun ClubWorkoutItem.ownEntry(now: Instant = Instant.now()): ClubSeriesEntry? {
    if (!ownWindowSent || !onItsOwn) return null
    // Only an item that carries placements gets an own-window entry.
    if (series.isNullOrEmpty()) return null
    val opensAt = ownOpensAt
    val closesAt = ownClosesAt
    // A bound equal to now leaves the item Open: opening at now is not after it, and closing at
    // now is not before it.
    val state = when {
        opensAt == null && closesAt == null -> ScheduleState.Always
        opensAt != null && opensAt.isAfter(now) -> ScheduleState.Upcoming
        closesAt != null && closesAt.isBefore(now) -> ScheduleState.Closed
        else -> ScheduleState.Open
    }
    return ClubSeriesEntry(null, null, null, opensAt, closesAt, state)
}

/**
 * The placement that represents an item in a list by default.
 *
 * Archived placements are skipped. If a series is currently Open or Always,
 * returns that one; otherwise the first remaining placement (including closed
 * series).
 */
val ClubWorkoutItem.primaryPlacement: SeriesPlacement?
    get() {
        // If every placement is archived this is null, even though the list is non-empty.
        val list = series.orEmpty().filter { !it.archived }
        return list.firstOrNull { it.state == ScheduleState.Open || it.state == ScheduleState.Always } ?: list.firstOrNull()
    }

/**
 * The default seriesId for a workout item.
 *
 * When placements are absent, returns the legacy [ClubWorkoutItem.seriesId].
 * When present, returns the primary placement's seriesId, or null when there
 * is none.
 */
val ClubWorkoutItem.defaultSeriesId: UUID?
    get() =
        if (series == null) seriesId
        else primaryPlacement?.seriesId

/** Look up a specific placement by seriesId; null when placements are absent or none matches. */
fun ClubWorkoutItem.placement(seriesId: UUID): SeriesPlacement? = series?.firstOrNull { it.seriesId == seriesId }

/** True when the item sits in no series: no placements, or no legacy seriesId when placements are absent. */
val ClubWorkoutItem.isInNoSeries: Boolean get() = series?.isEmpty() ?: (seriesId == null)

/**
 * Returns the series name and window text for an item's list display.
 *
 * Order: series name first, then window (time range), prefixed with
 * "Closed · " when the item's own [ClubWorkoutItem.state] is Closed.
 */
fun ClubWorkoutItem.listLines(schedule: ClubSchedule): List<String> {
    val pi = primaryPlacement
    val names: String?
    val opens: Instant?
    val closes: Instant?
    val fallbackWindow: String?
    if (pi != null) {
        names = pi.seriesName
        opens = pi.opensAt
        closes = pi.closesAt
        fallbackWindow = null
    } else {
        // Placements were sent but none is usable, so there is no series name and the window comes
        // from the item's own opensAt and closesAt.
        if (series != null) {
            names = null
            opens = opensAt
            closes = closesAt
            fallbackWindow = window
        } else {
            // In the legacy shape the name comes from the item, and only the preformatted window
            // is available.
            names = seriesName
            opens = null
            closes = null
            fallbackWindow = window
        }
    }

    val lines = mutableListOf<String>()
    names?.let { lines.add(it) }
    (schedule.range(opens, closes) ?: fallbackWindow)?.let {
        // The prefix follows the item's own state, not the state of the placement whose window is
        // shown.
        lines.add(if (state == ScheduleState.Closed) "Closed · $it" else it)
    }
    return lines
}
