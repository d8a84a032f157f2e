package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One piece segment: a boundary plus optional A / B values for pace, watts,
 * stroke rate, heart rate and total.
 */
@Serializable
data class PiecePart(
    val boundary: Double,
    @SerialName("a_pace") val aPace: Double? = null,
    @SerialName("b_pace") val bPace: Double? = null,
    @SerialName("a_watts") val aWatts: Int? = null,
    @SerialName("b_watts") val bWatts: Int? = null,
    @SerialName("a_spm") val aSpm: Int? = null,
    @SerialName("b_spm") val bSpm: Int? = null,
    @SerialName("a_hr") val aHr: Int? = null,
    @SerialName("b_hr") val bHr: Int? = null,
    @SerialName("a_total") val aTotal: Double? = null,
    @SerialName("b_total") val bTotal: Double? = null,
)
