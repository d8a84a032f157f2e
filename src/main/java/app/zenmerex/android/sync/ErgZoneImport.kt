/*
 * Defines, for kotlinx.serialization, an import payload holding one workout draft, one review and
 * a list of results; any field with a default may be missing from the input.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.RestMode
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ErgZoneImport(
    val template: Draft,
    val review: Review,
    val results: List<Result> = emptyList(),
) {
    /**
     * When the input omits them, rest mode becomes Timed, blocks an empty list and erg type null.
     */
    @Serializable
    data class Draft(
        val title: String,
        @SerialName("rest_mode") val restMode: RestMode = RestMode.Timed,
        val blocks: List<Block> = emptyList(),
        @SerialName("erg_type") val ergType: ErgType? = null,
    )

    /**
     * The start time is read through InstantSerializer, and the wire names give duration in
     * seconds and distance in meters.
     */
    @Serializable
    data class Result(
        @SerialName("started_at") @Serializable(with = InstantSerializer::class) val startedAt: Instant,
        @SerialName("duration_seconds") val durationSeconds: Int,
        @SerialName("distance_meters") val distanceMeters: Int,
    )

    /**
     * A missing unreadable_targets stays null, so it can be told apart from an explicit zero.
     */
    @Serializable
    data class Review(
        val rows: Int = 0,
        val flags: List<String> = emptyList(),
        @SerialName("unreadable_targets") val unreadableTargets: Int? = null,
    )
}
