package app.zenmerex.android.domain

val BlockEntry.displayString: String
    get() = when (this) {
        is BlockEntry.Work -> "Work · ${duration.displayString}"
        is BlockEntry.Rest -> "Rest · ${duration.displayString}"
    }

/**
 * Collapsed label for a block summary, e.g.:
 *   "5 × (<work> / <rest> rest)"  — 2 entries, work→rest, repeats
 *   "4 × <work>"                  — single work entry with repeats
 *   "<work> / <rest> rest"        — 2 entries, work→rest, no repeat
 *   "Work <a> / Rest <b> / …"     — any other shape, no repeat
 * Without repeats the surrounding parentheses are dropped.
 */
val Block.summaryString: String
    get() {
        val parts = entries.map { entry ->
            when (entry) {
                is BlockEntry.Work -> entry.duration.displayString
                is BlockEntry.Rest -> "Rest ${entry.duration.displayString}"
            }
        }
        val inner = when {
            // A single entry is never wrapped, so a lone rest reads "Rest <d>" and repeats give "4
            // × <d>" without parentheses.
            entries.size == 1 -> parts[0]
            // Only this exact work-then-rest order gets the short form; rest-then-work falls to
            // the labelled list.
            entries.size == 2 && entries[0] is BlockEntry.Work && entries[1] is BlockEntry.Rest ->
                "(${parts[0]} / ${entries[1].duration.displayString} rest)"
            else -> {
                val labeled = entries.map { entry ->
                    when (entry) {
                        is BlockEntry.Work -> "Work ${entry.duration.displayString}"
                        is BlockEntry.Rest -> "Rest ${entry.duration.displayString}"
                    }
                }
                "(${labeled.joinToString(" / ")})"
            }
        }
        return if (repeatCount > 1) {
            "$repeatCount × $inner"
        } else if (inner.startsWith("(")) {
            // Strips the outer parentheses added by the branches above when the block does not
            // repeat.
            inner.substring(1, inner.length - 1)
        } else {
            inner
        }
    }

val WorkoutTemplate.shapeLine: String
    get() {
        // Checked first, so a single interval reads "One piece" whatever the block layout.
        if (flattenedIntervals().size == 1) return "One piece"
        // Blocks with no entries or a repeat count of zero or less are ignored.
        val groups = blocks.filter { g -> g.entries.isNotEmpty() && g.repeatCount > 0 }
        if (groups.isEmpty()) return "One piece"
        // More than two groups collapse to the interval count instead of joined summaries.
        if (groups.size > 2) {
            val count = mainIntervalCount
            return "$count interval${if (count == 1) "" else "s"}"
        }
        return groups.joinToString(separator = " + ") { g -> g.summaryString }
    }

val WorkoutTemplate.planCountLabel: String
    get() {
        val n = mainIntervalCount
        return "$n interval${if (n == 1) "" else "s"}"
    }

fun WorkoutTemplate.summaryLine(pb5kSeconds: Int?, includingEstimate: Boolean = true): String =
    listOfNotNull(
        if (includingEstimate) WorkoutEstimate.minutes(this, pb5kSeconds)?.let { "≈ $it min" } else null,
        "$planCountLabel · $ergLabel",
        if (hasRest) restModeLabel else null,
    ).joinToString(" · ")

/**
 * Summed distance across every work interval whose duration is a distance,
 * in metres. `null` when there isn't one (no work, or no distance-based work).
 */
val WorkoutTemplate.totalWorkDistance: Int?
    get() {
        val sum = flattenedIntervals().sumOf { interval ->
            val d = interval.duration
            if (interval.kind == IntervalKind.Work && d is Duration.Distance) {
                d.meters
            } else {
                0
            }
        }
        // A total of 0 becomes null, as when all work is timed; four 500 m work intervals give
        // 2000.
        return sum.takeIf { it > 0 }
    }

/**
 * Display-ready estimate for a [WorkoutTemplate]: time-based ("~" + h:m:s) when a
 * finish-time estimate exists, else the total work distance when the plan has
 * distance-based work. `null` when neither is available.
 */
fun WorkoutTemplate.estimateLabel(pb5kSeconds: Int?): String? {
    // A time estimate always wins when one exists; distance is only the fallback.
    WorkoutEstimate.seconds(this, pb5kSeconds)?.let { return "~${LiveFormat.hms(it)}" }
    totalWorkDistance?.let { return DistanceDisplay.string(it) }
    return null
}

/** True when this template's estimate is distance-based rather than time-based. */
fun WorkoutTemplate.estimateIsDistance(pb5kSeconds: Int?): Boolean =
    WorkoutEstimate.seconds(this, pb5kSeconds) == null &&
        totalWorkDistance != null
