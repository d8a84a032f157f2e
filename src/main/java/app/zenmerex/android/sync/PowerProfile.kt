/*
 * Holds a rower's power profile decoded with kotlinx.serialization. Snake_case JSON keys map to
 * camelCase properties, and Instant and UUID fields use the app's own serializers. Fields with
 * defaults may be absent from the input, while erg and window must always be present.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The rower's power profile for one erg and window: best-effort points, the
// fitted power-duration model, strength ratings and a projected 5k.
@Serializable
data class PowerProfile(
    val erg: String,
    val window: String,
    @Serializable(with = InstantSerializer::class) val since: Instant? = null,
    val sessions: Int = 0,
    val results: Int = 0,
    val points: List<Point> = emptyList(),
    val model: Model? = null,
    @SerialName("no_model_reason") val noModelReason: String? = null,
    val strengths: List<Strength> = emptyList(),
    @SerialName("five_k") val fiveK: FiveK? = null,
    @SerialName("benchmark_seconds") val benchmarkSeconds: Int? = null,
    val ergs: List<String> = emptyList(),
    @SerialName("pending_sessions") val pendingSessions: Int = 0,
) {
    /**
     * Best watts held for a whole-second duration, tied to its Source. It is also the sample type
     * of a model curve.
     */
    @Serializable
    data class Point(val seconds: Int, val watts: Double, val source: Source)

    /**
     * at(0) returns pMax, and the value falls toward cp as seconds grows. With cp 200, wPrime
     * 20000 and pMax 600, at(50) is 200 + 20000/(50 + 50) = 400.
     */
    @Serializable
    data class Model(
        val cp: Double,
        @SerialName("w_prime") val wPrime: Double,
        @SerialName("p_max") val pMax: Double,
        val rms: Double,
        val curve: List<Point>? = null,
    ) {
        // P(t) = CP + W'/(t + W'/(P_max − CP)) (Morton's 3-parameter form).
        fun at(seconds: Double): Double = cp + wPrime / (wPrime / (pMax - cp) + seconds)
    }

    /**
     * Projected 5k time, with the distance and time of the result it came from.
     */
    @Serializable
    data class FiveK(
        val seconds: Double,
        @SerialName("from_distance_m") val fromDistanceM: Int,
        @SerialName("from_seconds") val fromSeconds: Double,
        val source: Source,
    )

    /**
     * Measured watts at one duration beside the expected value. Fraction is taken as given, not
     * computed here.
     */
    @Serializable
    data class Strength(
        val seconds: Int,
        val watts: Double,
        val expected: Double,
        val fraction: Double,
    )

    /**
     * Only kind is required. The other fields default to null.
     */
    @Serializable
    data class Source(
        val kind: String,
        @Serializable(with = InstantSerializer::class) val date: Instant? = null,
        val title: String? = null,
        @SerialName("session_id") @Serializable(with = UUIDSerializer::class) val sessionId: UUID? = null,
        @SerialName("logbook_id") val logbookId: Long? = null,
    )
}
