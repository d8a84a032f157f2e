package app.zenmerex.android.domain

import app.zenmerex.android.ble.CSAFEOpcodes

/**
 * The pure PM5 program layer: which PM5 workout type a depiction maps to, the
 * duration/interval-type codes, the wire unit scales (time × 100), the write policy per
 * kind and the fit checks, with no Android and no BLE dependency.
 *
 * A repeating pattern is sent as a standard PM5 Variable-Interval workout.
 */
data class WorkoutProgram(val kind: Kind) {

    /** What the PM5 will run. */
    sealed interface Kind {
        data class FixedDistance(val meters: Long, val splitMeters: Long? = null) : Kind
        data class FixedTime(val seconds: Long, val splitSeconds: Long? = null) : Kind
        data class FixedCalorie(val calories: Long, val splitCalories: Long? = null) : Kind
        data class VariableInterval(val intervals: List<ProgrammedInterval>) : Kind
        // Variable intervals where at least one rest is open (rest length undefined).
        data class VariableUndefinedRest(val intervals: List<ProgrammedInterval>) : Kind
        data object JustRow : Kind
    }

    /** Write policy — what the caller must do after the program is sent. */
    data class Policy(val postSend: PostSend, val pm5Sync: Boolean) {
        enum class PostSend {
            None,
            PrimeThenCommit,
            VerifyOrCommit
        }
    }

    /** Target pace in seconds per 500 m, times 100. */
    data class PaceTarget(val secondsPer500mX100: Long)

    /** One PM5 interval slot, built from a work interval and the rest that follows it. */
    data class ProgrammedInterval(
        val intervalType: CSAFEOpcodes.IntervalType,
        val durationType: CSAFEOpcodes.DurationType,
        /** seconds × 100 for Time, metres for Distance (the wire scales). */
        val durationRaw: Long,
        val restSeconds: Int,
        val target: PaceTarget?,
        /** PM5 open rest (assigned in [collapsePairs]). */
        val restUndefined: Boolean = false,
        /** Rest the erg cannot be programmed with (assigned in [collapsePairs]). */
        val restUnprogrammable: Boolean = false
    )

    /** The write policy this kind requires. */
    fun getPolicy(): Policy = when (kind) {
        is Kind.FixedDistance, is Kind.FixedTime, is Kind.FixedCalorie ->
            Policy(Policy.PostSend.PrimeThenCommit, pm5Sync = true)
        is Kind.VariableInterval, is Kind.VariableUndefinedRest ->
            Policy(Policy.PostSend.VerifyOrCommit, pm5Sync = true)
        is Kind.JustRow -> Policy(Policy.PostSend.None, pm5Sync = false)
    }

    /** True when the program carries a rest the PM5 will not honor. */
    val hasUnprogrammableRest: Boolean
        get() = when (kind) {
            is Kind.VariableInterval -> kind.intervals.any { it.restUnprogrammable }
            is Kind.VariableUndefinedRest -> kind.intervals.any { it.restUnprogrammable }
            else -> false
        }

    /** Checks the program against the numeric ranges the PM5 accepts. */
    fun fitCheck(): FitResult = when (kind) {
        is Kind.FixedDistance -> when {
            kind.meters < 100L -> FitResult.Unfit("Distance must be ≥ 100 m")
            kind.meters > 1_000_000L -> FitResult.Unfit("Distance must be ≤ 1 000 km")
            else -> FitResult.Ok
        }
        is Kind.FixedTime -> when {
            kind.seconds < 20L -> FitResult.Unfit("Time must be ≥ 20 s")
            // 35_999 s is 9:59:59.
            kind.seconds > 35_999L -> FitResult.Unfit("Time must be ≤ 9:59:59")
            else -> FitResult.Ok
        }
        is Kind.FixedCalorie -> when {
            kind.calories < 5L -> FitResult.Unfit("Calorie goal must be ≥ 5")
            kind.calories > 999L -> FitResult.Unfit("Calorie goal must be ≤ 999")
            else -> FitResult.Ok
        }
        is Kind.VariableInterval -> checkIntervals(kind.intervals)
        is Kind.VariableUndefinedRest -> checkIntervals(kind.intervals)
        is Kind.JustRow -> FitResult.Ok
    }

    private fun checkIntervals(intervals: List<ProgrammedInterval>): FitResult {
        if (intervals.isEmpty()) return FitResult.Unfit("Workout has no intervals")
        // A program may hold at most 50 slots, each a work interval with its rest.
        if (intervals.size > 50) {
            return FitResult.Unfit("Too many intervals (${intervals.size} > 50)")
        }
        // The first failing interval is reported, with the duration range checked before rest
        // length and programmability.
        intervals.forEachIndexed { i, interval ->
            val label = "Interval ${i + 1}"
            when (interval.intervalType) {
                CSAFEOpcodes.IntervalType.Distance,
                CSAFEOpcodes.IntervalType.DistanceRestUndefined -> {
                    if (interval.durationRaw < 100L) return FitResult.Unfit("$label is shorter than 100 m")
                    if (interval.durationRaw > 999_999L) return FitResult.Unfit("$label exceeds 999 999 m")
                }
                CSAFEOpcodes.IntervalType.Time,
                CSAFEOpcodes.IntervalType.TimeRestUndefined -> {
                    // Time durations are hundredths: 2_000 is 20 s, and 3_599_900 is 35_999 s, or
                    // 9:59:59.
                    if (interval.durationRaw < 2_000L) return FitResult.Unfit("$label is shorter than 20 s")
                    if (interval.durationRaw > 3_599_900L) return FitResult.Unfit("$label time too long")
                }
                // collapsePairs never produces this type, so only the rest checks below apply to
                // it.
                CSAFEOpcodes.IntervalType.Rest -> {
                    // no duration range to check
                }
            }
            // 595 s is 9:55.
            if (interval.restSeconds > 595) return FitResult.Unfit("$label rest exceeds 9:55")
            if (interval.restUnprogrammable) {
                return FitResult.Unfit("$label's rest can't be set on the erg")
            }
        }
        return FitResult.Ok
    }

    companion object {
        /**
         * The largest value an unsigned 32-bit wire field holds; durations and paces are clamped
         * to it.
         */
        private const val UINT32_MAX = 0xFFFFFFFFL

        fun justRow(): WorkoutProgram = WorkoutProgram(Kind.JustRow)

        /**
         * Maps prepared intervals onto a [WorkoutProgram]. Routing:
         *  - exactly one work interval with a distance duration → FixedDistance
         *  - exactly one work interval with a time duration → FixedTime
         *  - anything else → a standard PM5 Variable-Interval workout, one slot per
         *    work+rest pair, rest baked in; any open rest makes it a Variable-Undefined-Rest
         */
        fun build(prepared: List<PreparedInterval>, pb5kSeconds: Int?): WorkoutProgram {
            // Only a lone work item becomes a fixed workout. A work plus a rest is two items and
            // takes the variable path so the rest is kept.
            if (prepared.size == 1 && prepared[0].kind == IntervalKind.Work) {
                when (val d = prepared[0].duration) {
                    is Duration.Distance -> return WorkoutProgram(Kind.FixedDistance(d.meters.toLong()))
                    is Duration.Time -> return WorkoutProgram(Kind.FixedTime(d.seconds.toLong()))
                    // An open lone work item becomes a one-slot variable program.
                    Duration.Open -> {} // fall through to the variable-interval path
                }
            }
            val intervals = collapsePairs(prepared, pb5kSeconds)
            // A single open rest anywhere makes the whole program Variable-Undefined-Rest.
            val hasOpen = intervals.any { it.restUndefined }
            return if (hasOpen) {
                WorkoutProgram(Kind.VariableUndefinedRest(intervals))
            } else {
                WorkoutProgram(Kind.VariableInterval(intervals))
            }
        }

        /**
         * Collapse alternating work/rest [PreparedInterval]s into wire [ProgrammedInterval] slots,
         * one per work interval together with the rest that follows it. [restUndefined] marks an
         * open rest and flips the interval type to its `*RestUndefined` variant; a distance rest
         * or a second consecutive rest marks the slot's rest as unprogrammable.
         */
        private fun collapsePairs(
            prepared: List<PreparedInterval>,
            pb5kSeconds: Int?
        ): List<ProgrammedInterval> {
            // Holds one slot per work item, in input order.
            val out = mutableListOf<ProgrammedInterval>()
            var i = 0
            while (i < prepared.size) {
                val work = prepared[i]
                // A rest with no preceding work, such as a leading rest, produces no slot and is
                // dropped.
                if (work.kind != IntervalKind.Work) {
                    i += 1
                    continue
                }

                // only a finite, positive pace becomes a target
                val target = work.target?.displayPace500(pb5kSeconds)
                    ?.takeIf { it.isFinite() && it > 0.0 }
                    ?.let {
                        // Pace is sent in hundredths of a second per 500 m, rounded half away from
                        // zero: 1:52.5 (112.5 s) becomes 11250. Non-finite, zero and negative
                        // paces never reach here, so the slot gets no target.
                        PaceTarget(Rounding.halfAwayFromZeroToLong(it * 100.0).coerceIn(0, UINT32_MAX))
                    }

                val intervalType: CSAFEOpcodes.IntervalType
                val durationType: CSAFEOpcodes.DurationType
                val durationRaw: Long
                when (val wd = work.duration) {
                    is Duration.Time -> {
                        intervalType = CSAFEOpcodes.IntervalType.Time
                        durationType = CSAFEOpcodes.DurationType.Time
                        // Wire scale for time is hundredths of a second, so 90 s becomes 9000; the
                        // result is kept within 32 bits.
                        durationRaw = (wd.seconds.toLong().coerceIn(0, UINT32_MAX) * 100) and 0xFFFFFFFFL
                    }
                    is Duration.Distance -> {
                        intervalType = CSAFEOpcodes.IntervalType.Distance
                        durationType = CSAFEOpcodes.DurationType.Distance
                        durationRaw = wd.meters.toLong().coerceIn(0, UINT32_MAX)
                    }
                    Duration.Open -> {
                        // an open work duration is sent as a 0 time
                        intervalType = CSAFEOpcodes.IntervalType.Time
                        durationType = CSAFEOpcodes.DurationType.Time
                        // checkIntervals reports this slot as shorter than 20 s, so a program with
                        // an open work interval never passes fitCheck.
                        durationRaw = 0L
                    }
                }

                var restSeconds = 0
                var restUndefined = false
                var restUnprogrammable = false
                // A rest is paired only when it directly follows the work. A work item followed by
                // another work item gets a 0 s rest.
                if (i + 1 < prepared.size && prepared[i + 1].kind == IntervalKind.Rest) {
                    when (val rd = prepared[i + 1].duration) {
                        is Duration.Time -> restSeconds = rd.seconds.toInt().coerceIn(0, 0xFFFF)
                        Duration.Open -> restUndefined = true
                        is Duration.Distance -> restUnprogrammable = true // erg cannot set distance rest
                    }
                    // The slot consumes its work item and the rest right after it.
                    i += 2
                    // a further rest can't be carried in this slot → flag it
                    if (i < prepared.size && prepared[i].kind == IntervalKind.Rest) {
                        // Only the first rest is carried. This extra rest is not consumed here;
                        // the next loop pass skips it as a non-work item.
                        restUnprogrammable = true
                    }
                } else {
                    i += 1
                }

                // open rest flips to the PM5's *RestUndefined variant; non-open rest unchanged
                val finalType = if (restUndefined) {
                    // collapsePairs only ever assigns Time or Distance before this point, so the
                    // else branch keeps the type unchanged.
                    when (intervalType) {
                        CSAFEOpcodes.IntervalType.Distance ->
                            CSAFEOpcodes.IntervalType.DistanceRestUndefined
                        CSAFEOpcodes.IntervalType.Time ->
                            CSAFEOpcodes.IntervalType.TimeRestUndefined
                        else -> intervalType
                    }
                } else {
                    intervalType
                }

                out += ProgrammedInterval(
                    intervalType = finalType,
                    durationType = durationType,
                    durationRaw = durationRaw,
                    restSeconds = restSeconds,
                    target = target,
                    restUndefined = restUndefined,
                    restUnprogrammable = restUnprogrammable
                )
            }
            return out
        }
    }
}
