package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Summary of a club series. */
@Serializable
data class SeriesSummary(
    @Serializable(UUIDSerializer::class) val id: UUID,
    val name: String,
    val description: String? = null,
    val window: String? = null,
    @SerialName("workout_count") val workoutCount: Int = 0,
    val done: Int = 0,
    @SerialName("club_average") val clubAverage: Int = 0,
    @SerialName("my_rank") val myRank: Int? = null,
    @SerialName("club_meters") val clubMeters: Int? = null,
    @SerialName("club_so_far") val clubSoFar: Int? = null,
    @SerialName("release_mode") val releaseModeRaw: String? = null,
    @Serializable(InstantSerializer::class) @SerialName("opens_at") val opensAt: Instant? = null,
    @Serializable(InstantSerializer::class) @SerialName("closes_at") val closesAt: Instant? = null,
    @SerialName("place_count") val placeCount: Int? = null,
    @SerialName("opened_count") val openedCount: Int? = null,
    @SerialName("done_so_far") val doneSoFar: Int? = null,
    @SerialName("current_workout_ids")
    val currentWorkoutIds: List<@Serializable(UUIDSerializer::class) UUID> = emptyList(),
    @Serializable(UUIDSerializer::class) @SerialName("next_workout_id") val nextWorkoutId: UUID? = null,
    @Serializable(InstantSerializer::class) @SerialName("next_opens_at") val nextOpensAt: Instant? = null,
    @SerialName("first_opens_on") val firstOpensOn: String? = null,
    @SerialName("cadence_days") val cadenceDays: Int? = null,
    @SerialName("open_days") val openDays: Int? = null,
    val archived: Boolean = false,
    @SerialName("can_delete") val canDelete: Boolean = false,
    // Defaults to true when the field is absent.
    @SerialName("can_switch_to_sequence") val canSwitchToSequence: Boolean = true,
) {
    // Parsed form of releaseModeRaw.
    val releaseMode: ReleaseMode? get() = ReleaseMode.fromRaw(releaseModeRaw)
}
