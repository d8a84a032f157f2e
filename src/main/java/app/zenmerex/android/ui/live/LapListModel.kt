package app.zenmerex.android.ui.live

import app.zenmerex.android.domain.CompletedLap
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.IntervalKind
import app.zenmerex.android.domain.PreparedInterval
import app.zenmerex.android.domain.SegmentRole

/**
 * Sectioned lap list for the live screen: past laps, the current interval
 * and what is coming. Pure value logic; the renderers stay dumb.
 */
data class LapListModel(val sections: List<Section>) {

    data class Section(val name: String, val rows: List<Row>) {
        /** The only thing here is the blinking free row, so no header or
         *  bands are drawn around it. */
        val isLiveFreeOnly: Boolean get() = rows.isNotEmpty() && rows.all { it is Row.CurrentFree }
    }

    sealed class Row {
        data class Past(val lap: CompletedLap, val number: Int, val restSeconds: Double?) : Row()
        data class Current(
            val interval: PreparedInterval,
            val number: Int,
            val restSeconds: Double?,
        ) : Row()

        /** Open free-mode rep with no planned interval: one blinking row. */
        data object CurrentFree : Row()
        data class Upcoming(
            val interval: PreparedInterval,
            val number: Int,
            val restSeconds: Double?,
        ) : Row()

        data class UpcomingGroup(
            val interval: PreparedInterval,
            val reps: Int,
            val restSeconds: Double?,
            val number: Int,
        ) : Row()

        /** The rest that follows the current work interval. */
        data class RestAhead(val interval: PreparedInterval) : Row()

        /** Small caps labels marking the zones around the current row. */
        data class Band(val title: String) : Row()
    }

    val hero: Hero?
        get() {
            // Only a planned current row yields a hero. CurrentFree gives null.
            sections.forEach { s ->
                s.rows.forEach { row ->
                    if (row is Row.Current) return Hero(row.number, row.restSeconds)
                }
            }
            return null
        }

    /** True when any section holds a row other than the blinking free row. */
    val hasListContent: Boolean
        get() = sections.any { section -> section.rows.any { it !is Row.CurrentFree } }

    /** Index of the section holding the current row, or 0 when there is none. */
    val currentSectionIndex: Int
        get() = sections.indexOfFirst { section ->
            section.rows.any { it is Row.Current || it is Row.CurrentFree }
        }.coerceAtLeast(0)

    data class Hero(val number: Int, val restSeconds: Double?)

    /** Position of the current rep within its group of identical reps. */
    data class RepPosition(val rep: Int, val of: Int) {
        // The number of reps after this one. For example, rep 2 of 5 leaves 3.
        val remaining: Int get() = of - rep
    }

    /** Position among the main-role work intervals. */
    data class MainRepPosition(val rep: Int, val of: Int)

    companion object {
        /** Seconds before the end of a timed work interval at which the
         *  next block is revealed. */
        const val REVEAL_SECONDS = 20.0

        /** Position of the current work interval (or the rest right after
         *  it) among identical consecutive reps. Null unless it is in a
         *  group of ≥2. */
        fun repPosition(intervals: List<PreparedInterval>, currentIndex: Int): RepPosition? {
            if (currentIndex !in intervals.indices) return null
            // On a rest, anchor to the work interval right before it.
            val isInterstitialRest = intervals[currentIndex].kind == IntervalKind.Rest
            // A rest that does not follow work belongs to no rep.
            if (isInterstitialRest &&
                (currentIndex <= 0 || intervals[currentIndex - 1].kind != IntervalKind.Work)
            ) return null
            val workIndex = if (isInterstitialRest) currentIndex - 1 else currentIndex
            if (intervals[workIndex].kind != IntervalKind.Work) return null

            // Unlike readRep, repOf accepts only work at the given index, so a lone rest ends
            // either walk.
            data class Rep(val work: PreparedInterval, val restSeconds: Double?, val next: Int)
            fun repOf(at: Int): Rep? {
                val work = intervals.getOrNull(at)?.takeIf { it.kind == IntervalKind.Work }
                    ?: return null
                val rest = intervals.getOrNull(at + 1)?.takeIf { it.kind == IntervalKind.Rest }
                return Rep(
                    work,
                    rest?.duration?.let { it as? Duration.Time }?.seconds?.toDouble(),
                    if (rest != null) at + 2 else at + 1,
                )
            }
            // Kind is not compared because repOf only yields work.
            fun sameRep(a: Rep, b: Rep) =
                a.work.duration == b.work.duration &&
                    a.work.target == b.work.target &&
                    a.restSeconds == b.restSeconds

            val current = repOf(workIndex) ?: return null
            var rep = 1
            var start = workIndex
            // For example, with W R W R W R and currentIndex 3, workIndex is 2. Walking back finds
            // the rep at 0 (rep 2), and walking forward finds the rep at 4, giving RepPosition(2,
            // 3).
            while (true) { // walk back over each exact rep immediately before
                var prev = start - 1
                // Step over the rest that trails the earlier rep.
                if (prev >= 0 && intervals[prev].kind == IntervalKind.Rest) prev--
                val earlier = repOf(prev) ?: break
                // An earlier rep counts only if it ends exactly where the counted run begins.
                if (earlier.next != start || !sameRep(earlier, current)) break
                rep++; start = prev
            }
            var count = rep
            var next = current.next
            while (true) { // walk forward and count following exact reps
                val later = repOf(next) ?: break
                if (!sameRep(later, current)) break
                count++; next = later.next
            }
            // A rep with no identical neighbour gets no position.
            return if (count >= 2) RepPosition(rep, count) else null
        }

        /** "Rep N of M" over the main-role work intervals; null with fewer
         *  than two of them or before the first. */
        fun mainRepPosition(intervals: List<PreparedInterval>, currentIndex: Int): MainRepPosition? {
            val reps = intervals.withIndex()
                .filter { it.value.kind == IntervalKind.Work && it.value.role == SegmentRole.Main }
            if (reps.size <= 1) return null
            // Counts main work intervals at or before currentIndex, so a rest after main rep 2
            // still reports 2. For example, with main work at 1, 3 and 5 and currentIndex 4, this
            // gives rep 2 of 3.
            val rep = reps.count { it.index <= currentIndex }
            return if (rep > 0) MainRepPosition(rep, reps.size) else null
        }

        fun build(
            completed: List<CompletedLap> = emptyList(),
            currentInterval: PreparedInterval? = null,
            intervals: List<PreparedInterval> = emptyList(),
            currentIndex: Int = 0,
            activeTemplateTitle: String? = null,
            currentRunId: Int = 0,
            isSessionActive: Boolean = true,
            hideUpcoming: Boolean = false,
            revealNext: Boolean = false,
        ): LapListModel {
            val blocks = mutableListOf<Pair<String?, Row>>() // (block title to open, row)
            // A sentinel that is never null, so the first lap always opens a block, even when its
            // templateName is null (free laps).
            var lastTemplate: String? = "__init__"
            var lastRun = -1
            var openTitle: String? = null
            var number = 0

            fun block(title: String?) {
                openTitle = title
                number = 0
            }
            fun append(row: Row) {
                blocks += openTitle to row
                openTitle = null
            }

            // Past — a work lap absorbs the rest right after it; an
            // unpaired rest stands alone.
            var i = 0
            while (i < completed.size) {
                val lap = completed[i]
                // A change of template or run opens a new section, and numbering restarts at 1.
                if (lap.templateName != lastTemplate || lap.runId != lastRun) {
                    block(lap.templateName ?: "Free")
                    lastTemplate = lap.templateName
                    lastRun = lap.runId
                }
                number++
                val next = completed.getOrNull(i + 1)
                // A rest is folded in only when it belongs to the same template and run, and its
                // actual length is shown.
                if (lap.kind == IntervalKind.Work &&
                    next != null && next.kind == IntervalKind.Rest &&
                    next.templateName == lap.templateName && next.runId == lap.runId
                ) {
                    append(Row.Past(lap, number, next.actualSeconds))
                    i += 2
                } else {
                    append(Row.Past(lap, number, null))
                    i += 1
                }
            }

            if (currentInterval == null) {
                // A running free session gets a blinking current row after
                // the ledger. A stopped session leaves the ledger as-is.
                if (isSessionActive && activeTemplateTitle == null) {
                    // A null lastTemplate means the last past lap was already free, so the
                    // blinking row joins that section instead of opening a second "Free" header.
                    if (lastTemplate != null) block("Free")
                    append(Row.CurrentFree)
                }
            } else {
                // Current — upcoming carries its following rest.
                if (activeTemplateTitle != lastTemplate || currentRunId != lastRun) {
                    block(activeTemplateTitle ?: "Free")
                }
                if (currentInterval.kind == IntervalKind.Work || number == 0) {
                    number++
                    // A rest as current does not advance the number unless
                    // nothing has been counted yet.
                }
                var u = currentIndex + 1
                val currentRest = if (currentInterval.kind == IntervalKind.Work &&
                    intervals.getOrNull(u)?.kind == IntervalKind.Rest
                ) {
                    val rest = intervals[u]
                    u++
                    (rest.duration as? Duration.Time)?.seconds?.toDouble()
                } else null
                append(Row.Current(currentInterval, number, currentRest))
                // When currentRest is set, u - 1 is the index of that rest. Otherwise it is the
                // current index, and the kind check fails.
                val aheadRest = intervals.getOrNull(u - 1)
                if (currentRest != null && currentRest > 0 &&
                    aheadRest != null && aheadRest.kind == IntervalKind.Rest
                ) {
                    append(Row.RestAhead(aheadRest)) // the rest starts now
                }

                // Upcoming reps identical to the current work continue its
                // numbering; other reps coalesce into groups.
                val curWork =
                    if (currentInterval.kind == IntervalKind.Work) currentInterval
                    else if (currentIndex > 0 &&
                        intervals.getOrNull(currentIndex - 1)?.kind == IntervalKind.Work
                    ) intervals[currentIndex - 1] else null
                // When the current interval is a rest, its own length serves as the trailing rest
                // of the current rep, paired with the work before it.
                val curRest =
                    if (currentInterval.kind == IntervalKind.Work) currentRest
                    else (currentInterval.duration as? Duration.Time)?.seconds?.toDouble()
                // Once a rep differs from the current one, later matching reps are grouped
                // normally instead of continuing the current numbering.
                var stillCurrentGroup = curWork != null
                while (u < intervals.size) {
                    // readRep also yields a lone rest as its own rep, and sameShape's kind check
                    // keeps it apart from work reps.
                    val (w, rest, next) = readRep(intervals, u) ?: break
                    val sameAsCurrent = stillCurrentGroup && curWork != null &&
                        sameShape(curWork, curRest, w, rest)
                    if (sameAsCurrent) {
                        number++
                        append(Row.Upcoming(w, number, rest))
                        u = next
                        continue
                    }
                    stillCurrentGroup = false
                    // Planless lists show at most one revealed next block.
                    if (hideUpcoming && !revealNext) break
                    var n = 1
                    var groupEnd = next
                    while (true) {
                        val peek = readRep(intervals, groupEnd) ?: break
                        if (!sameShape(w, rest, peek.work, peek.restSeconds)) break
                        n++
                        groupEnd = peek.next
                    }
                    // In planless lists a revealed group is not collapsed: it shows as one
                    // Upcoming row numbered once, yet u still skips the whole group.
                    if (n >= 2 && !hideUpcoming) {
                        // The group label is its first rep number. For example, with number 4 and
                        // n = 3, the label is 5 and number becomes 7, so the next row is 8.
                        val label = number + 1
                        number += n
                        append(Row.UpcomingGroup(w, n, rest, label))
                    } else {
                        number++
                        append(Row.Upcoming(w, number, rest))
                    }
                    u = groupEnd
                    if (hideUpcoming) break // one revealed block, then end-of-list
                }
            }

            // A row with a title opens a new section; the others join the
            // last one.
            val grouped = mutableListOf<Pair<String, MutableList<Row>>>()
            for ((title, row) in blocks) {
                if (title != null) grouped += title to mutableListOf()
                else if (grouped.isEmpty()) grouped += "" to mutableListOf()
                grouped.last().second += row
            }
            return LapListModel(grouped.map { framed(Section(it.first, it.second)) })
        }

        /** Adds bands around the current row:
         *    ROWED  ─ before the past rows, if any
         *    NOW    ─ before the current row
         *    COMING ─ after the current row (and its rest-ahead row), if
         *             anything follows */
        private fun framed(section: Section): Section {
            // Free-only sections get no bands.
            if (section.isLiveFreeOnly) return section
            val rows = section.rows.toMutableList()
            val currentPos = rows.indexOfFirst { it is Row.Current || it is Row.CurrentFree }
            if (currentPos < 0) return section
            val nextIfRest = currentPos + 1
            // COMING goes after the rest-ahead row when there is one.
            val coming = if (nextIfRest < rows.size && rows[nextIfRest] is Row.RestAhead)
                currentPos + 2 else currentPos + 1
            // COMING is inserted before NOW so that currentPos still points at the current row;
            // inserting NOW first would shift the COMING index by one.
            if (coming < rows.size) rows.add(coming, Row.Band("COMING"))
            rows.add(currentPos, Row.Band("NOW"))
            // currentPos > 0 means past rows precede the current row.
            if (currentPos > 0) rows.add(0, Row.Band("ROWED"))
            return Section(section.name, rows)
        }

        /** Two upcoming reps coalesce only when the rep shape matches
         *  (work + trailing rest), not just the work alone. */
        private data class Rep(val work: PreparedInterval, val restSeconds: Double?, val next: Int)

        /**
         * Any interval counts as a rep. Only work absorbs a following rest, and an untimed rest
         * contributes null seconds.
         */
        private fun readRep(intervals: List<PreparedInterval>, at: Int): Rep? {
            val w = intervals.getOrNull(at) ?: return null
            val rest = intervals.getOrNull(at + 1)
            return if (w.kind == IntervalKind.Work && rest != null && rest.kind == IntervalKind.Rest)
                Rep(w, (rest.duration as? Duration.Time)?.seconds?.toDouble(), at + 2)
            else Rep(w, null, at + 1)
        }

        private fun sameShape(
            a: PreparedInterval, aRest: Double?, b: PreparedInterval, bRest: Double?,
        ): Boolean = a.kind == b.kind && a.duration == b.duration && a.target == b.target &&
            aRest == bRest

        /** Builds the live list; in planless mode the next block shows once
         *  the latch is armed for the current rep. */
        fun live(
            state: LiveSessionState,
            displayedElapsedSeconds: Double,
            latch: PlanlessRevealLatch,
            isSessionActive: Boolean = true,
        ): LapListModel {
            val revealNext = if (state.isPlanless) {
                // (runId, currentIndex) keys the latch. Reveal only arms it,
                // never clears it.
                val key = "${state.currentRunId}#${state.currentIndex}"
                if (revealsNextBlock(state.intervals, state.currentIndex, displayedElapsedSeconds)) {
                    latch.key = key
                }
                // The latch must outlive this call. Once armed for this run and index, the block
                // stays revealed even if revealsNextBlock later turns false. A new rep changes the
                // key, which hides it again.
                latch.key == key
            } else false

            // Planless mode is passed as hideUpcoming.
            return build(
                state.completedLaps, state.currentInterval, state.intervals,
                state.currentIndex, state.activeTemplateTitle, state.currentRunId,
                isSessionActive, state.isPlanless, revealNext,
            )
        }

        /** Whether the next block is revealed in planless lists: on a rest
         *  between two different blocks, or on work with no rest after it —
         *  timed work only within its last REVEAL_SECONDS, untimed work at
         *  once. */
        fun revealsNextBlock(
            intervals: List<PreparedInterval>,
            currentIndex: Int,
            displayedElapsedSeconds: Double,
        ): Boolean {
            fun blockAt(at: Int): Pair<PreparedInterval, Double?>? {
                val w = intervals.getOrNull(at)
                    ?.takeIf { it.kind == IntervalKind.Work } ?: return null
                val rest = intervals.getOrNull(at + 1)
                return w to (if (rest != null && rest.kind == IntervalKind.Rest)
                    (rest.duration as? Duration.Time)?.seconds?.toDouble() else null)
            }
            // Either side missing means the blocks are not the same.
            fun sameBlock(
                a: Pair<PreparedInterval, Double?>?, b: Pair<PreparedInterval, Double?>?,
            ) = a != null && b != null &&
                a.first.duration == b.first.duration && a.first.target == b.first.target &&
                a.second == b.second

            val current = intervals.getOrNull(currentIndex) ?: return false
            return when (current.kind) {
                // A rest with no work on one side counts as between different blocks, so it
                // reveals.
                IntervalKind.Rest -> // rest between two different blocks
                    !sameBlock(blockAt(currentIndex - 1), blockAt(currentIndex + 1))
                IntervalKind.Work -> {
                    // Work followed by a rest never reveals. The reveal happens on that rest
                    // instead.
                    if (intervals.getOrNull(currentIndex + 1)?.kind == IntervalKind.Rest) return false
                    val duration = current.duration
                    if (duration is Duration.Time)
                        // For example, with 60 s of work and 41 s elapsed, 19 s remain, which is ≤
                        // 20, so the block is revealed.
                        duration.seconds - displayedElapsedSeconds <= REVEAL_SECONDS
                    else true
                }
            }
        }
    }
}
