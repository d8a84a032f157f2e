package app.zenmerex.android.sync

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.UUIDSerializer
import app.zenmerex.android.domain.WorkoutTemplate
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A club workout. */
@Serializable
data class ClubWorkoutItem(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    val title: String,
    @SerialName("rest_mode") val restMode: RestMode = RestMode.Timed,
    @SerialName("erg_type") val ergType: ErgType? = null,
    val blocks: List<Block> = emptyList(),
    @SerialName("series_name") val seriesName: String? = null,
    val window: String? = null,
    val available: Boolean = true,
    @SerialName("counting_rule") val countingRule: String = "",
    @SerialName("is_official") val isOfficial: Boolean = false,
    @SerialName("needs_consent") val needsConsent: Boolean = false,
    @SerialName("consent_notice") val consentNotice: String? = null,
    @SerialName("scoring_rule") val scoringRule: String = "",
    @SerialName("done_count") val doneCount: Int? = null,
    @SerialName("effort_count") val effortCount: Int? = null,
    @Serializable(with = LenientDescriptionSerializer::class)
    val description: String? = null,
    @SerialName("series_id") @Serializable(with = UUIDSerializer::class) val seriesId: UUID? = null,
    @SerialName("series_position") val seriesPosition: Int? = null,
    @SerialName("series_place_count") val seriesPlaceCount: Int? = null,
    @SerialName("opens_at") @Serializable(with = InstantSerializer::class) val opensAt: Instant? = null,
    @SerialName("closes_at") @Serializable(with = InstantSerializer::class) val closesAt: Instant? = null,
    /** The raw schedule state; read it through [state]. */
    @SerialName("state") val stateRaw: String? = null,
    @SerialName("own_dates") val ownDates: Boolean = false,
    /** Finishers as a whole-number percent. */
    @SerialName("done_percent") val donePercent: Int? = null,
    /**
     * Absent means true, so use [onItsOwn] (or [ownWindowSent]) rather than
     * reading this raw.
     */
    @SerialName("on_its_own") val onItsOwnRaw: Boolean? = null,
    @SerialName("own_opens_at") @Serializable(with = InstantSerializer::class) val ownOpensAt: Instant? = null,
    @SerialName("own_closes_at") @Serializable(with = InstantSerializer::class) val ownClosesAt: Instant? = null,
    val series: List<SeriesPlacement>? = null,
    @SerialName("my_result") val myResult: MyResult? = null,
    val hidden: Boolean = false,
    @SerialName("time_zone") val timeZone: String? = null,
    val benchmark: BenchmarkRef? = null,
    /** `erg` by default, or [GRAND_PRIX_KIND]. */
    val kind: String = "erg",
    /** The raw Grand Prix slice; read it through [game]. */
    @SerialName("game") val gameRaw: JsonElement? = null,
) {
    val onItsOwn: Boolean get() = onItsOwnRaw ?: true
    // Absent reads as true, so an explicit false is the only way to get false here.
    val ownWindowSent: Boolean get() = onItsOwnRaw != null

    // This is an exact, case-sensitive match, so the default "erg" is never a Grand Prix.
    val isGrandPrix: Boolean get() = kind == GRAND_PRIX_KIND

    // The getter parses gameRaw again on every read; nothing is cached.
    val game: GrandPrixGame? get() = GrandPrixGame.from(gameRaw)

    /** The badge reading — "Grand Prix · <race line>" when named, plainly "Grand Prix" otherwise. */
    val grandPrixLine: String?
        get() {
            // Other kinds get null, not an empty badge.
            if (!isGrandPrix) return null
            // A missing game or a missing race line both end up as an empty line here.
            val line = game?.raceLine.orEmpty()
            // An empty line gives the bare badge, so it never ends with a dangling separator.
            return if (line.isEmpty()) "Grand Prix" else "Grand Prix · $line"
        }

    // The getter reparses stateRaw on each read, and a null raw value goes to fromRaw as well.
    val state: ScheduleState? get() = ScheduleState.fromRaw(stateRaw)

    /**
     * The template this workout opens as: title, blocks, rest mode, erg type
     * (rower when unset) and the [description].
     */
    fun asTemplate(): WorkoutTemplate =
        WorkoutTemplate(
            id = id,
            title = title,
            blocks = blocks,
            // Placeholder dates.
            createdAt = java.time.Instant.EPOCH,
            updatedAt = java.time.Instant.EPOCH,
            restMode = restMode,
            ergType = ergType ?: ErgType.Rower,
            description = description,
        )

    // In grandPrixCountingFallback only a null code drops the clause. For example, code "X" gives
    // "Ride it in Grand Prix with the code X. The game…".
    companion object {
        /** The `kind` a Grand Prix race carries. */
        const val GRAND_PRIX_KIND: String = "grand_prix"

        /** The default counting text for a Grand Prix ride, naming [code] when given. */
        fun grandPrixCountingFallback(code: String?): String =
            "Ride it in Grand Prix${if (code != null) " with the code $code" else ""}. The game " +
                "sends your ride here, and it counts for the club when the game confirms your finish."
    }
}
