package app.zenmerex.android.ui.library

import app.zenmerex.android.domain.WorkoutOrder
import java.time.Instant
import java.util.UUID

/** Builds the Library list: source filters, the filtered and ordered section,
 *  and the adapter chunks that render it. */
object WorkoutList {
    /** The rows that pass [filter], de-duplicated by id and ordered by [WorkoutOrder],
     *  as a single section. The section has no heading when no filter is active. */
    fun sections(
        rows: List<WorkoutListRow>,
        filter: SourceFilter = SourceFilter.All,
        now: Instant = Instant.now(),
    ): List<WorkoutListSection> {
        // Keeps the first row seen for each id, before filtering, so a duplicate cannot pass the
        // filter in place of it.
        val distinct = rows.distinctBy { it.id }
        val listed = distinct.filter { matches(it, filter) }
        if (listed.isEmpty()) return emptyList()
        val ordered =
            WorkoutOrder.sorted(
                listed,
                now,
                deadline = { it.deadline },
                hasResult = { it.hasResult },
                lastUsed = { it.lastUsed },
                created = { it.createdForSort },
            )
        // An empty name means no heading; chunks turns it into a null band.
        val band = if (filter == SourceFilter.All) "" else restHeading(listed)
        return listOf(WorkoutListSection(band, ordered))
    }

    /** Every source the list could filter by, for the picker's chips: no personal
     *  rows means no Mine chip. */
    fun filters(all: List<WorkoutListRow>): List<SourceFilter> {
        val out = mutableListOf<SourceFilter>(SourceFilter.All)
        if (all.any { it.personal }) out += SourceFilter.Mine
        // Personal rows never add a source chip even when their origin is set; the sorted set
        // gives each origin one chip in name order.
        all
            .filter { !it.personal }
            .map { it.origin }
            .toSortedSet()
            .forEach { out += SourceFilter.Source(it) }
        return out
    }

    /** A picker is only worth the space once there is a real choice past All. */
    fun showsFilterBar(filters: List<SourceFilter>): Boolean = filters.size > 2

    /**
     * A Source filter never matches a personal row, even one whose origin equals the filter's
     * name.
     */
    fun matches(
        row: WorkoutListRow,
        filter: SourceFilter,
    ): Boolean =
        when (filter) {
            SourceFilter.All -> true
            SourceFilter.Mine -> row.personal
            is SourceFilter.Source -> !row.personal && row.origin == filter.name
        }

    /** Most recently used first, never-used rows after them; ties without a last use
     *  fall back to the template's latest update first. */
    fun sortedForDisplay(items: List<WorkoutListRow>): List<WorkoutListRow> =
        items.sortedWith { a, b ->
            val x = a.lastUsed
            val y = b.lastUsed
            when {
                // Later last use sorts first; sortedWith is stable, so equal keys keep their input
                // order.
                x != null && y != null -> y.compareTo(x)
                x != null -> -1
                y != null -> 1
                else -> b.template.updatedAt.compareTo(a.template.updatedAt)
            }
        }

    /** The heading for a filtered section: "Yours" when any row is personal. A single
     *  source is its own heading; otherwise it falls back to "Yours". */
    fun restHeading(items: List<WorkoutListRow>): String {
        if (items.any { it.personal }) return "Yours"
        val sources = items.map { it.origin }.toSet()
        // Mixed sources, e.g. two clubs, have no single name and fall back to "Yours".
        return if (sources.size == 1) sources.first() else "Yours"
    }

    /** The adapter view: runs of plain rows as [WorkoutListChunk.Rows], and each open
     *  row that has a plan as its own [WorkoutListChunk.Plan]. A section's heading is
     *  carried once, by its first chunk of rows. */
    fun chunks(
        sections: List<WorkoutListSection>,
        openRows: Set<UUID>,
    ): List<WorkoutListChunk> {
        val out = ArrayList<WorkoutListChunk>()
        for (section in sections) {
            // A pending run of plain rows, flushed before each plan and at the
            // section's end; an empty run is never emitted.
            var pending = mutableListOf<WorkoutListRow>()
            var band: String? = section.name.ifEmpty { null }

            fun flush() {
                if (pending.isEmpty()) return
                out += WorkoutListChunk.Rows(band, pending)
                band = null // a later run in the same section is not the first one
                // A fresh list, not clear(): the emitted Rows chunk still holds the old list.
                pending = mutableListOf()
            }
            for (item in section.items) {
                if (item.id in openRows && !item.isPlanless) {
                    // A plan that opens the section would otherwise come before its heading, so
                    // the heading goes out first on an empty run.
                    if (pending.isEmpty()) {
                        band?.let {
                            out += WorkoutListChunk.Rows(it, emptyList())
                            band = null
                        }
                    } else {
                        flush()
                    }
                    out += WorkoutListChunk.Plan(item)
                } else {
                    pending += item
                }
            }
            flush()
            // A section with no rows of its own still carries its heading.
            band?.let { out += WorkoutListChunk.Rows(it, emptyList()) }
        }
        return out
    }

    /** True when Library has rows but none of them is personal. */
    fun hasNothingOfMyOwn(all: List<WorkoutListRow>): Boolean = all.isNotEmpty() && all.none { it.personal }

    /** The line beneath the list on a brand-new Library. It adds "You are in no clubs."
     *  only when no row comes from a source other than personal or ZenmeRex. */
    fun coldStartMessage(all: List<WorkoutListRow>): String {
        // True for an empty list too, since none() holds when there are no rows.
        val inNoClubs = all.none { !it.personal && it.origin != "ZenmeRex" }
        val statement = "These are the standard pieces. Row one and it starts learning your paces."
        return if (inNoClubs) "$statement You are in no clubs." else statement
    }
}
