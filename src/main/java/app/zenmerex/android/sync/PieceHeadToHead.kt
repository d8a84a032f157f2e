package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One shape's two sessions, [a] and [b], overlaid on a shared axis [x]. */
@Serializable
data class PieceHeadToHead(
    val shape: PieceShape,
    val axis: String,
    val x: List<Double> = emptyList(),
    val interpolation: String = "",
    @SerialName("settle_index") val settleIndex: Int = 0,
    @SerialName("same_class") val sameClass: Boolean = true,
    val crown: String? = null,
    val parts: List<PiecePart>? = null,
    @SerialName("total_is_distance") val totalIsDistance: Boolean = false,
    @SerialName("has_hr") val hasHr: Boolean = false,
    val a: PieceSeries,
    val b: PieceSeries,
)
