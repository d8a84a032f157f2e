package app.zenmerex.android.domain

import java.time.Instant
import java.util.UUID
import kotlin.math.abs

// Decides what a finished benchmark session means: whether it covered the
// tested distance, and which 5k time it offers.

/**
 * What a timed attempt found: the time measured on the machine, and the 5k
 * time it converts to. [isEstimate] says whether the 5k time is derived rather
 * than measured.
 */
data class BenchmarkOutcome(
    val kind: Kind,
    val erg: ErgType,
    /** The time measured on the machine for the tested distance. */
    val measuredSeconds: Double,
    /** The 5,000m time this result implies, in whole seconds. */
    val fiveKSeconds: Int,
    val storedSeconds: Int?,
) {
    /**
     * Which test a session was. [raw] is the stable string form.
     */
    enum class Kind(val raw: String) {
        /** A full 5,000m piece: the measured time is the 5k time itself. */
        FiveK("fiveK"),

        /** A 500m piece: the 5k time is estimated from it. */
        FiveHundred("fiveHundred"),
    }

    /** A 500m result only estimates the 5k time. */
    val isEstimate: Boolean get() = kind == Kind.FiveHundred

    /**
     * The measured time is truncated here while the 5k time is rounded, so 1,199.6 s measured on a
     * 5k gives "fiveK-<erg raw>-1200-1199".
     */
    val id: String get() = "${kind.raw}-${erg.raw}-$fiveKSeconds-${measuredSeconds.toInt()}"

    /** Null when there is no stored time to compare against. */
    val improvesOnStored: Boolean? get() = storedSeconds?.let { fiveKSeconds < it }

    companion object {
        /**
         * Build an outcome from what the trackers actually produced — or return
         * null when the attempt did not cover the distance being tested, or has
         * no elapsed time.
         *
         * [tolerance] allows a few metres the machine may drop without losing a
         * real attempt.
         */
        fun make(
            kind: Kind,
            erg: ErgType,
            metresCovered: Double,
            elapsedSeconds: Double,
            storedSeconds: Int?,
            tolerance: Double = defaultToleranceMetres,
        ): BenchmarkOutcome? {
            // With the default tolerance, 4,998 m passes a 5k test and 498 m passes a 500m test;
            // 4,997.9 m does not.
            val required = if (kind == Kind.FiveK) 5_000.0 else 500.0
            if (metresCovered < required - tolerance) return null
            if (elapsedSeconds <= 0) return null
            val fiveK = when (kind) {
                Kind.FiveK -> elapsedSeconds
                Kind.FiveHundred -> FiveKEstimate.fiveKSeconds(elapsedSeconds)
            }
            return BenchmarkOutcome(
                kind = kind,
                erg = erg,
                measuredSeconds = elapsedSeconds,
                // Rounded half away from zero, not truncated.
                fiveKSeconds = Rounding.halfAwayFromZeroToInt(fiveK),
                storedSeconds = storedSeconds,
            )
        }

        /** Which test, if any, a template is. */
        fun kind(ofTemplate: UUID?): Kind? = when (BenchmarkWorkouts.test(ofTemplate)) {
            BenchmarkWorkouts.Test.FiveK -> Kind.FiveK
            BenchmarkWorkouts.Test.FiveHundred -> Kind.FiveHundred
            null -> null
        }

        /** Which erg, if the template is a benchmark. */
        fun erg(ofTemplate: UUID?): ErgType? =
            ofTemplate?.let { BenchmarkWorkouts.key(it)?.second }

        /** What an offer decision was made from — the inputs alongside the verdict. */
        data class Attempt(
            val kind: Kind,
            val erg: ErgType,
            val metres: Double,
            val elapsedSeconds: Double,
            val outcome: BenchmarkOutcome?,
        ) {
            /** One line saying why an offer did or did not appear. */
            val logLine: String
                get() = if (outcome == null) {
                    "[benchmark] ${kind.raw} on ${erg.raw}: NO offer \u2014 ${metres.toInt()} m in " +
                            "${elapsedSeconds.toInt()} s (short of the distance?)"
                } else {
                    "[benchmark] ${kind.raw} on ${erg.raw}: offering ${outcome.fiveKSeconds} s " +
                            "from ${metres.toInt()} m in ${elapsedSeconds.toInt()} s"
                }
        }

        /** The offer derived from a finished session, or null when there is none. */
        fun offer(
            session: Session,
            templateId: UUID?,
            runs: List<PerformedRun>,
            fallbackErg: ErgType,
            stored: (ErgType) -> Int?,
        ): BenchmarkOutcome? = attempt(session, templateId, runs, fallbackErg, stored)?.outcome

        /** Every offer decision, offer OR nothing, with its inputs. */
        fun attempt(
            session: Session,
            templateId: UUID?,
            runs: List<PerformedRun>,
            fallbackErg: ErgType,
            stored: (ErgType) -> Int?,
        ): Attempt? {
            // Only a run at least 99.9% complete counts, leaving room for floating-point
            // shortfall; the first such run whose template is a test decides the kind.
            val testRun = runs.firstOrNull { it.completion >= 0.999 && kind(it.templateId) != null }
            // With no kind found the whole decision is null, so no Attempt is logged for sessions
            // that were never a test.
            val kind = when {
                testRun != null -> kind(testRun.templateId)
                runs.isEmpty() -> kind(templateId) // no run log: fall back to the template
                else -> null // a log exists but none of it was a completed test
            } ?: return null
            // The erg follows the test run's own template before the session's, since the two can
            // differ; only when neither is a benchmark does the fallback apply.
            val erg = erg(testRun?.templateId ?: templateId) ?: fallbackErg
            val required = if (kind == Kind.FiveK) 5_000.0 else 500.0
            // Prefer a lap inside the test run's own time window (padded by 3 s),
            // then any matching lap, then the session's elapsed time.
            val window = testRun?.let { it.startedAt.minusSeconds(3) to it.endedAt.plusSeconds(3) }
            // Laps match within 25 m, much looser than the 2 m coverage check in make. When no lap
            // matches, the session's elapsed time is used, and 0.0 when that is missing, which
            // make then rejects.
            val elapsed = pieceSplitSeconds(session, required, 25.0, window)
                ?: pieceSplitSeconds(session, required, 25.0, null)
                ?: (session.elapsedSeconds ?: 0.0)
            // Coverage is judged on the session's total metres, not the matched lap, so a longer
            // session that contains the test piece still qualifies.
            return Attempt(kind, erg, session.totalMeters, elapsed,
                make(kind, erg, session.totalMeters, elapsed, stored(erg)))
        }

        /**
         * The duration of the first work lap within [tolerance] metres of
         * [metres] (and starting inside [window], if one is given), or null.
         */
        private fun pieceSplitSeconds(
            session: Session,
            metres: Double,
            tolerance: Double,
            window: Pair<Instant, Instant>?,
        ): Double? {
            for (lap in session.recording.laps) {
                if (!lap.isWork) continue
                // The absolute difference accepts overshoot as well as shortfall.
                if (abs(lap.distanceM - metres) > tolerance) continue
                // A zero-length lap is skipped rather than returned, so the search moves on to the
                // next fallback.
                if (lap.durationS <= 0) continue
                if (window != null) {
                    val at = session.recording.lapStartedAt(lap)
                    // Both window ends are inclusive.
                    if (at < window.first || at > window.second) continue
                }
                return lap.durationS
            }
            return null
        }

        /**
         * How many metres short of the required distance still count as
         * covering it.
         */
        const val defaultToleranceMetres = 2.0
    }
}
