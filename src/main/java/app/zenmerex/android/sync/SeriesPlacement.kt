package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// One place of a work inside a series, as shipped by the server. own_dates marks a place
// whose dates override its series' dates. donePercent is null when absent. `state` folds the
// raw server value via [ScheduleState.fromRaw].
@Serializable
data class SeriesPlacement(
    @SerialName("series_id") @Serializable(with = UUIDSerializer::class) val seriesId: UUID,
    @SerialName("series_name") val seriesName: String,
    val position: Int? = null,
    /** Null when not shipped. */
    @SerialName("place_count") val placeCount: Int? = null,
    @SerialName("opens_at") @Serializable(with = InstantSerializer::class) val opensAt: Instant? = null,
    @SerialName("closes_at") @Serializable(with = InstantSerializer::class) val closesAt: Instant? = null,
    @SerialName("state") val stateRaw: String? = null,
    @SerialName("own_dates") val ownDates: Boolean = false,
    val archived: Boolean = false,
    @SerialName("done_percent") val donePercent: Int? = null,
) {
    /**
     * This has no backing field, so it is folded again on each read and is never serialized.
     */
    val state: ScheduleState? get() = ScheduleState.fromRaw(stateRaw)

    /**
     * True when THIS place declares its own dates. In a sequence only the ownDates flag counts;
     * otherwise any opensAt/closesAt also counts.
     */
    fun hasOwnDates(mode: ReleaseMode): Boolean =
        if (mode == ReleaseMode.Sequence) ownDates
        else ownDates || opensAt != null || closesAt != null

    /**
     * True when THIS place declares its own dates, taking the parent series into account. In a
     * sequence only the ownDates flag counts. Otherwise a place whose dates match the series'
     * dates (to the second) is not customized. When the series is unknown, any date counts.
     */
    fun hasOwnDates(series: SeriesSummary?): Boolean {
        // With a null series the comparison is false, so an unknown series falls through to the
        // checks below.
        if (series?.releaseMode == ReleaseMode.Sequence) return ownDates // a sequence act carries its own days
        if (ownDates) return true
        if (opensAt == null && closesAt == null) return false
        if (series == null) return true // series unknown: any date of the place counts as its own
        // Both ends must match. A place that matches the series' opening but not its closing still
        // counts as its own.
        return !(sameDates(opensAt, series.opensAt) && sameDates(closesAt, series.closesAt))
    }

    private fun sameDates(a: Instant?, b: Instant?): Boolean {
        if (a == null && b == null) return true
        // One date set and the other null counts as different.
        if (a == null || b == null) return false
        // Only whole epoch seconds are compared, so nanoseconds are dropped. 10:00:00.2 and
        // 10:00:00.9 match, while 10:00:00.9 and 10:00:01.1 do not, even though they are 0.2s
        // apart.
        return kotlin.math.abs(a.epochSecond - b.epochSecond) < 1L
    }
}
