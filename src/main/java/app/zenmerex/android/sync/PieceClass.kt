/*
 * Holds one kotlinx-serializable record, with the JSON names set_size and rest_before_s mapped
 * onto camelCase properties.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any constructor field is missing, since none has a default; id has no backing
 * field, so it is never serialized.
 */
@Serializable
data class PieceClass(
    val key: String,
    @SerialName("set_size") val setSize: Int,
    @SerialName("rest_before_s") val restBeforeS: Int,
    val label: String,
    val reps: Int,
    val sessions: Int,
    val crownable: Boolean,
) {
    // Same value as key.
    val id: String get() = key
}
