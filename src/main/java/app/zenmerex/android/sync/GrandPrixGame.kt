/*
 * Parses a Grand Prix descriptor from a JSON object into nullable fields and builds a one-line
 * summary from course name, lap count and effort. from() reads each key through type-checked
 * helpers, so a missing or wrong-typed value becomes null instead of throwing.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * [GrandPrixGame] is the Grand Prix descriptor read from a JSON object:
 * course, laps, effort and a board link.
 */
data class GrandPrixGame(
    val code: String? = null,
    val courseId: String? = null,
    val courseName: String? = null,
    val laps: Int? = null,
    val lapM: Double? = null,
    val effort: String? = null,
    val boardUrl: String? = null,
) {
    val raceLine: String
        get() {
            // Zero or negative laps are dropped; 1 gives "1 lap", 3 gives "3 laps".
            val lapsPart = laps?.takeIf { it > 0 }?.let {
                if (it == 1) "1 lap" else "$it laps"
            }
            // Null or empty parts are skipped, so course "Loop", 2 laps and effort "hard" give
            // "Loop · 2 laps · Hard".
            return listOf(courseName, lapsPart, effortLabel(effort))
                .filterNot { it.isNullOrEmpty() }
                .joinToString(" · ")
        }

    companion object {
        /**
         * Any other value, including null, maps to null, which drops the effort from raceLine.
         */
        fun effortLabel(raw: String?): String? = when (raw) {
            "steady" -> "Steady"
            "easy" -> "Easy"
            "hard" -> "Hard"
            "race" -> "Race"
            else -> null
        }

        fun from(raw: JsonElement?): GrandPrixGame? {
            val o = raw as? JsonObject ?: return null
            return GrandPrixGame(
                code = readString(o, "code"),
                courseId = readString(o, "course_id"),
                courseName = readString(o, "course_name"),
                laps = readNumber(o, "laps")?.toInt(),
                lapM = readNumber(o, "lap_m"),
                effort = readString(o, "effort"),
                boardUrl = readString(o, "board_url"),
            )
        }

        private fun readString(o: JsonObject, key: String): String? =
            (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        // Only unquoted primitives count as numbers.
        private fun readNumber(o: JsonObject, key: String): Double? {
            val value = o[key] as? JsonPrimitive ?: return null
            if (value.isString) return null
            // A JSON null has content "null", which fails to parse and yields null.
            return value.content.toDoubleOrNull()
        }
    }
}
