/*
 * Holds sparse column-to-value edits for a ConnectionGuide, keeping null as an explicit entry.
 * Patches combine by map union, encode as a flat JSON object with null written as JSON null, and
 * apply by copying only the platforms and arrived columns.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.ConnectionGuide
import app.zenmerex.android.domain.ConnectionGuide.Answer
import app.zenmerex.android.domain.ConnectionGuide.Arrival
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class ConnectionGuidePatch(val fields: Map<String, String?> = emptyMap()) {

    /**
     * On shared keys the argument wins: {platforms: a} merged with {platforms: b} keeps b.
     */
    fun merged(with: ConnectionGuidePatch) =
        ConnectionGuidePatch(fields + with.fields)

    fun toJson() = JsonObject(fields.mapValues { (_, value) ->
        if (value != null) JsonPrimitive(value) else JsonNull
    }).toString()

    fun applied(to: ConnectionGuide): ConnectionGuide {
        var result = to
        for ((column, raw) in fields) {
            // Columns other than these two leave the guide unchanged.
            result = when (column) {
                PLATFORMS -> result.copy(platforms = Answer.of(raw))
                ARRIVED -> result.copy(arrived = Arrival.of(raw))
                else -> result
            }
        }
        return result
    }

    companion object {
        const val PLATFORMS = "platforms"
        const val ARRIVED = "arrived"

        fun set(field: String, value: String?) =
            ConnectionGuidePatch(mapOf(field to value))
    }
}
