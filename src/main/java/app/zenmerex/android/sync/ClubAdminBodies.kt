package app.zenmerex.android.sync

import app.zenmerex.android.domain.ErgType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object ClubAdminBodies {
    /**
     * A null colour is sent as an explicit JSON null, not left out.
     */
    fun colour(hex: String?): String =
        JsonObject(mapOf("colour" to (hex?.let(::JsonPrimitive) ?: JsonNull))).toString()

    /** The name and description, one body. */
    fun seriesDetails(name: String, description: String): String =
        JsonObject(
            mapOf(
                "name" to JsonPrimitive(name),
                "description" to JsonPrimitive(description),
            )
        ).toString()

    /** A whole recurrence, optionally renamed and confirmed in the same body. */
    fun schedule(schedule: SeriesSchedule, name: String? = null, confirm: Boolean = false): String {
        // Insertion order keeps name first and confirm last in the encoded JSON.
        val map = LinkedHashMap<String, JsonElement>()
        name?.let { map["name"] = JsonPrimitive(it) }
        schedule.encodeInto(map)
        if (confirm) map["confirm"] = JsonPrimitive(true)
        return JsonObject(map).toString()
    }

    /** One placement's change. Fields the change doesn't touch stay absent; `keepOnItsOwn` and
     *  `confirm` are added as flags when set. */
    fun placement(change: PlacementChange, confirm: Boolean = false, keepOnItsOwn: Boolean = false): String {
        val map = LinkedHashMap<String, JsonElement>()
        when (change) {
            // Add writes no fields, so with neither flag set the body is an empty object.
            PlacementChange.Add -> {}
            is PlacementChange.Dates -> {
                map.putDay("opens_on", change.opens)
                map.putDay("closes_on", change.closes)
            }
            is PlacementChange.Move -> map["position"] = JsonPrimitive(change.to)
            is PlacementChange.FollowSeries -> {
                // A FollowSeries change with no release mode throws IllegalArgumentException, so
                // no body is built.
                val mode = requireNotNull(change.mode) { "follow the series with no release mode" }
                if (mode == ReleaseMode.Custom) {
                    // Custom mode sends both dates as explicit nulls.
                    map["opens_on"] = JsonNull
                    map["closes_on"] = JsonNull
                } else {
                    // Any non-custom mode sends only the reset flag and leaves both date keys
                    // absent.
                    map["reset_dates"] = JsonPrimitive(true)
                }
            }
        }
        // Flags are written only when true. False is expressed by leaving the key out.
        if (keepOnItsOwn) map["keep_on_its_own"] = JsonPrimitive(true)
        if (confirm) map["confirm"] = JsonPrimitive(true)
        return JsonObject(map).toString()
    }

    /** The erg type body; a null erg is sent as an explicit null. */
    fun erg(erg: ErgType?): String =
        JsonObject(mapOf("erg_type" to (erg?.let { JsonPrimitive(it.raw) } ?: JsonNull))).toString()

    /** The archive body. */
    fun archived(archived: Boolean): String =
        JsonObject(mapOf("archived" to JsonPrimitive(archived))).toString()
}
