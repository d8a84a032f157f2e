package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Time series for a single piece: the piece record plus the pace/watts/spm/hr series and
 * their average counterparts. Individual samples may be null. `stroke_status` is always sent.
 */
@Serializable
data class PieceSeries(
    val piece: Piece,
    val pace: List<Double?> = emptyList(),
    val watts: List<Double?> = emptyList(),
    val spm: List<Double?> = emptyList(),
    val hr: List<Double?> = emptyList(),
    @SerialName("avg_pace") val avgPace: List<Double?> = emptyList(),
    @SerialName("avg_watts") val avgWatts: List<Double?> = emptyList(),
    @SerialName("stroke_status") val strokeStatus: String,
)
