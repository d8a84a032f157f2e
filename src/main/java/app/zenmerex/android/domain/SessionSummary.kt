/*
 * Derives headline session figures, measuring an unfinished session up to now and taking power
 * from the recording through SessionSplits.
 */
package app.zenmerex.android.domain

import java.time.Instant

object SessionSummary {

    fun duration(session: Session, now: Instant = Instant.now()): String =
        LiveFormat.hms(SessionSplits.secondsBetween(session.startedAt, session.endedAt ?: now))

    fun distance(session: Session): String = DistanceDisplay.string(session.totalMeters)

    fun avgHR(session: Session): Int? = session.heartRateStats.average

    fun maxHR(session: Session): Int? = session.heartRateStats.maximum

    fun avgPower(session: Session): Int? = SessionSplits.avgPowerWatts(session.recording)

    /**
     * Pace over total elapsed time, rests included: 600 s over 2000 m gives 150 s per 500 m, and
     * no distance gives 0.
     */
    fun avgPaceSecondsPer500m(session: Session, now: Instant = Instant.now()): Double {
        if (session.totalMeters <= 0) return 0.0
        val elapsed = SessionSplits.secondsBetween(session.startedAt, session.endedAt ?: now)
        return elapsed / session.totalMeters * 500.0
    }
}
