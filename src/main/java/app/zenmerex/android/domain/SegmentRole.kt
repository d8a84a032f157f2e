/*
 * Defines three segment roles, each serialized and looked up by the same raw string, with a
 * separate display label.
 */
package app.zenmerex.android.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SegmentRole(val raw: String) {
    @SerialName("warmup") Warmup("warmup"),
    @SerialName("main") Main("main"),
    @SerialName("cooldown") Cooldown("cooldown");

    val label: String
        get() = when (this) {
            Warmup -> "Warm-up"
            Main -> "Work"
            Cooldown -> "Cool-down"
        }

    companion object {
        /**
         * Match is exact and case-sensitive; unknown strings give null.
         */
        fun fromRaw(raw: String): SegmentRole? = entries.firstOrNull { it.raw == raw }
    }
}
