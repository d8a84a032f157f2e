package app.zenmerex.android.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a rest phase ends. `Undefined` = open-ended. [raw] is the wire value.
 */
@Serializable
enum class RestMode(val raw: String) {
    @SerialName("timed")
    Timed("timed"),

    @SerialName("undefined")
    Undefined("undefined");

    companion object {
        /**
         * Returns null for a null or unknown wire value.
         */
        fun fromRaw(raw: String?) = entries.find { it.raw == raw }
    }
}
