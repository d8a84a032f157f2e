/*
 * Defines the serializable shape of a named group: one Plan, its Run records with per-run RunStep
 * pacing, summary Counts and a list of Offer entries. Snake_case wire names map onto Kotlin
 * properties through SerialName, and most fields carry defaults, so a payload may omit them and
 * still decode. Nothing here checks that the counts agree with the runs list.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.UUIDSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * Only key, name and plan lack defaults, so a payload must include them.
 */
@Serializable
data class LogbookGroup(
    val key: String,
    val name: String,
    @SerialName("erg_type") val ergType: String = "",
    @SerialName("shape_key") val shapeKey: String = "",
    val plan: Plan,
    val runs: List<Run> = emptyList(),
    val counts: Counts = Counts(),
    val offers: List<Offer> = emptyList(),
    val importable: Boolean = false,
) {
    /**
     * These tallies arrive with the group and default to zero; this code never derives them from
     * runs.
     */
    @Serializable
    data class Counts(
        val total: Int = 0,
        val kept: Int = 0,
        val dropped: Int = 0,
        val new: Int = 0,
        val imported: Int = 0,
        val rowed: Int = 0,
    )

    /**
     * id decodes through UUIDSerializer; every field except kind is nullable and defaults to null.
     */
    @Serializable
    data class Offer(
        val kind: String,
        @Serializable(with = UUIDSerializer::class) val id: UUID? = null,
        val title: String? = null,
        val attempts: Int? = null,
        val key: String? = null,
        val name: String? = null,
    )

    @Serializable
    data class Plan(
        val kind: String,
        val seconds: Double = 0.0,
        val formats: Int = 0,
        val borrowed: Int = 0,
        val note: String? = null,
        val backing: Int? = null,
        @SerialName("seed_logbook_id") val seedLogbookId: Int? = null,
        val blocks: List<Block> = emptyList(),
        val steps: List<Step> = emptyList(),
    )

    /**
     * logbookId and date are required; the boolean flags default to false and state defaults to
     * "new".
     */
    @Serializable
    data class Run(
        @SerialName("logbook_id") val logbookId: Int,
        val date: String,
        @SerialName("distance_meters") val distanceMeters: Double = 0.0,
        @SerialName("elapsed_seconds") val elapsedSeconds: Double = 0.0,
        @SerialName("active_seconds") val activeSeconds: Double = 0.0,
        val completion: Double? = null,
        val kept: Boolean = false,
        val dropped: Boolean = false,
        @SerialName("in_format") val inFormat: Boolean = false,
        val state: String = "new", // new | imported | rowed
        // the wire may omit the per-run pacing; intervals then reads as empty
        val steps: List<RunStep>? = null,
    ) {
        val intervals: List<RunStep> get() = steps ?: emptyList()
        /**
         * Maps the state string onto PastResult.Group: "imported" and "rowed" get their own
         * groups, while "new" or any unrecognised string falls to New.
         */
        val group: PastResult.Group
            get() = when (state) {
                "imported" -> PastResult.Group.Imported
                "rowed" -> PastResult.Group.Rowed
                else -> PastResult.Group.New
            }
    }

    @Serializable
    data class RunStep(
        val kind: String,
        val meters: Double = 0.0,
        val seconds: Double = 0.0,
        @SerialName("rest_seconds") val restSeconds: Double = 0.0,
        val pace: Double? = null,
    )

    /**
     * Unlike RunStep, amount and restSeconds here are whole numbers rather than doubles.
     */
    @Serializable
    data class Step(
        val kind: String,
        val amount: Int = 0,
        @SerialName("rest_seconds") val restSeconds: Int = 0,
        val seconds: Double = 0.0,
        val borrowed: Boolean = false,
        @SerialName("target_runs") val targetRuns: Int = 0,
        @SerialName("target_spread") val targetSpread: Double? = null,
        @SerialName("target_weak") val targetWeak: Boolean = false,
    )
}
