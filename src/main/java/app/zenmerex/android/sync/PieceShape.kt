package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The shape of a piece's row in the cycle.
 */
@Serializable
data class PieceShape(
    val key: String,
    val metric: String,
    val value: Int,
    val label: String,
    @SerialName("erg_type") val ergType: String,
    val reps: Int,
    val sessions: Int,
    val classes: List<PieceClass> = emptyList(),
    @SerialName("latest_pace") val latestPace: Double? = null,
    @SerialName("best_id") val bestId: String? = null,
) {
    // The shape is identified by its key.
    val id: String get() = key
}
