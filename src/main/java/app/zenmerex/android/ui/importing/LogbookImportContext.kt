/*
 * Builds what the importing screen offers for one logbook group: the workouts it can go into, the
 * sibling groups it can merge with, and the kept sessions that come along. The companion's of
 * function assembles it. Private helpers turn the group's offers into destinations and merges, and
 * its runs into sessions with flagged intervals. Derived properties such as claimed and
 * actionTitle recompute from the fields each time they are read, so a different choice needs a new
 * value, built with of or copy.
 */
package app.zenmerex.android.ui.importing

import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.sync.LogbookGroup
import java.util.UUID

/**
 * What the importing screen needs in order to say what a logbook group is and
 * where it can go, derived from the logbook groups already at hand.
 *
 * The destinations are offered in this order: built-in workouts that match,
 * the user's own workouts that match, then a new workout.
 */
data class LogbookImportContext(
    val destinations: List<Destination>,
    val destination: Destination,
    val merges: List<Merge> = emptyList(),
    val merging: Set<String> = emptySet(),
    val sessions: List<Session> = emptyList(),
    val mergeSessions: Map<String, List<Session>> = emptyMap(),
) {
    /** Every session that will actually come along, for the action title. */
    val claimed: List<Session>
        get() = sessions + merges.filter { it.key in merging }.flatMap { mergeSessions[it.key].orEmpty() }

    /**
     * Counts claimed sessions, so a merge group adds its sessions only once its key is in merging.
     * A new destination with no sessions gives "Save workout". An existing "Row" with one session
     * gives "Import 1 session into Row".
     */
    val actionTitle: String
        get() {
            val n = claimed.size
            val counted = "$n session${if (n == 1) "" else "s"}"
            return if (destination.isNew) {
                if (n == 0) "Save workout" else "Save & import $counted"
            } else {
                if (n == 0) "Import into ${destination.title}" else "Import $counted into ${destination.title}"
            }
        }

    /**
     * label and detailLine each switch on the two implementations, so a third implementation means
     * extending both when expressions.
     */
    sealed interface Destination {
        val title: String

        val label: String
            get() = when (this) {
                is Existing -> title
                is NewWorkout -> "A new workout"
            }

        val isNew: Boolean get() = this is NewWorkout

        val detailLine: String
            get() = when (this) {
                is Existing -> detail
                is NewWorkout -> "Called “$title”"
            }

        /** An existing workout the plan fits: either logged or built in. */
        data class Existing(val id: UUID?, override val title: String, val detail: String) : Destination

        /** A new workout with this title. */
        data class NewWorkout(override val title: String) : Destination
    }

    /**
     * key must equal a sibling group's key. sessions is that sibling's kept count, or 0 when no
     * sibling has the key.
     */
    data class Merge(val key: String, val name: String, val sessions: Int, val detail: String)

    /** One logged session that comes along with the import. */
    data class Session(
        val logbookID: Int,
        val date: String,
        val summary: String,
        val completion: Double?,
        val intervals: List<Interval>,
    ) {
        /**
         * index counts from 1 in run order. restSeconds is null unless the logged rest was above
         * zero.
         */
        data class Interval(val index: Int, val amount: String, val pace: Double?, val restSeconds: Double?, val outlier: Boolean = false)
    }

    companion object {
        /**
         * `siblings` are the other logbook groups; merge targets are looked up
         * among them by key.
         */
        fun of(
            group: LogbookGroup,
            siblings: List<LogbookGroup> = emptyList(),
            chosen: Destination? = null,
            merging: Set<String> = emptySet(),
            builtInID: (String?) -> UUID? = { null },
        ): LogbookImportContext {
            // destinations always ends with a new workout, so first() below cannot fail. A null
            // chosen falls back to the first built-in match, else the first own workout, else the
            // new workout.
            val destinations = destinations(group, builtInID)
            val merges = merges(group, siblings)
            // Merge sessions are looked up by key among the siblings. A merge whose sibling is
            // missing gets an empty list from sessions(null).
            return LogbookImportContext(
                destinations = destinations,
                destination = chosen ?: destinations.first(),
                merges = merges,
                merging = merging,
                sessions = sessions(group),
                mergeSessions = merges.associate { it.key to sessions(siblings.firstOrNull { sibling -> sibling.key == it.key }) },
            )
        }

        /**
         * A null group yields an empty list, and only kept runs become sessions. A run with 3
         * intervals gets the suffix " · 3 intervals", and a run with none gets no suffix.
         */
        private fun sessions(group: LogbookGroup?): List<Session> = group
            ?.runs
            ?.filter { it.kept }
            ?.map { run ->
                val grouping = run.intervals.size.takeIf { run.intervals.isNotEmpty() }
                    ?.let { " · $it interval${if (it == 1) "" else "s"}" }.orEmpty()
                Session(
                    logbookID = run.logbookId,
                    date = run.date.take(16),
                    summary = "${run.distanceMeters.toInt()} m · ${LiveFormat.hms(run.elapsedSeconds)}$grouping",
                    completion = run.completion,
                    intervals = intervals(run),
                )
            }
            .orEmpty()

        /**
         * The reference pace sits at index size/2 of the sorted non-null paces, which is the upper
         * middle for even counts. Paces 100, 110, 120, 200 give 120, so the limits are 60 and 180
         * and only 200 is flagged. With no paces at all, or for an interval without a pace,
         * nothing is flagged.
         */
        private fun intervals(run: LogbookGroup.Run): List<Session.Interval> {
            // Intervals far above or below the run's median pace are flagged as outliers.
            val typical = run.intervals.mapNotNull { it.pace }.sorted().let { paces ->
                paces.getOrNull(paces.size / 2)
            }
            return run.intervals.mapIndexed { index, interval ->
                val pace = interval.pace
                // Intervals of kind "distance" show whole meters, and every other kind shows its
                // seconds through LiveFormat.mmss.
                Session.Interval(
                    index = index + 1,
                    amount = if (interval.kind == "distance") "${interval.meters.toInt()} m" else LiveFormat.mmss(interval.seconds),
                    pace = pace,
                    restSeconds = interval.restSeconds.takeIf { it > 0 },
                    outlier = typical != null && pace != null && (pace > 1.5 * typical || pace < 0.5 * typical),
                )
            }
        }

        /**
         * Only "merge" offers with a key become merges, and name falls back to that key. With no
         * matching sibling, kept is 0 and the "last" part is left out, giving "0 sessions · same
         * shape".
         */
        private fun merges(
            group: LogbookGroup,
            siblings: List<LogbookGroup>,
        ): List<Merge> = group.offers
            .filter { it.kind == "merge" }
            .mapNotNull { offer ->
                val key = offer.key ?: return@mapNotNull null
                val sibling = siblings.firstOrNull { it.key == key }
                val kept = sibling?.counts?.kept ?: 0
                // Takes the first kept run in the sibling's list order, cut to its first 10
                // characters.
                val latest = sibling?.runs?.firstOrNull { it.kept }?.date?.take(10).orEmpty()
                Merge(
                    key = key,
                    name = offer.name ?: key,
                    sessions = kept,
                    detail = "$kept session${if (kept == 1) "" else "s"}${latest.takeIf { it.isNotEmpty() }?.let { " · last $it" }.orEmpty()} · same shape",
                )
            }

        private fun destinations(group: LogbookGroup, builtInID: (String?) -> UUID?): List<Destination> {
            val out = mutableListOf<Destination>()
            // Built-in matches first, then the user's own workouts, then a new one.
            group.offers.filter { it.kind == "built_in" }.forEach { offer ->
                out += Destination.Existing(
                    id = builtInID(offer.title),
                    title = offer.title ?: "This workout",
                    detail = "ZenmeRex has this built in · same shape",
                )
            }
            // A missing attempt count shows as "0 attempts so far".
            group.offers.filter { it.kind == "workout" }.forEach { offer ->
                val attempts = offer.attempts ?: 0
                out += Destination.Existing(offer.id, offer.title ?: "Your workout", "$attempts attempt${if (attempts == 1) "" else "s"} so far · same shape")
            }
            // Appended unconditionally, so the new workout is always present and always last.
            out += Destination.NewWorkout(group.name)
            return out
        }

        /** Explanatory notes shown with the group. */
        fun notes(group: LogbookGroup): List<String> = buildList {
            // Notes come in a fixed order: the plan's own note, the seed note, abandoned starts,
            // then weak targets.
            group.plan.note?.let(::add)
            // The seed note is added only when a run with that logbook ID is among the group's
            // runs.
            group.plan.seedLogbookId?.let { seed ->
                group.runs.find { it.logbookId == seed }?.let { run ->
                    add("Read from ${run.date.take(10)}. Editing the plan does not change which sessions come with it.")
                }
            }
            if (group.counts.dropped > 0) add("${group.counts.dropped} abandoned start${if (group.counts.dropped == 1) "" else "s"} excluded.")
            val weak = group.plan.steps.count { it.targetWeak }
            // The wording follows the count: 1 gives "1 target stands", 2 gives "2 targets stand".
            if (weak > 0) add("$weak target${if (weak == 1) "" else "s"} stand${if (weak == 1) "s" else ""} on one run, or on runs that disagree by more than 4 s.")
        }
    }
}
