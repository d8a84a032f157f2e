package app.zenmerex.android.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Keep leaves the key out; Clear writes an explicit `null`. */
internal fun MutableMap<String, JsonElement>.putDay(key: String, value: DayField) {
    when (value) {
        DayField.Keep -> Unit
        // The day is written as its string form.
        is DayField.Set -> put(key, JsonPrimitive(value.day.toString()))
        DayField.Clear -> put(key, JsonNull)
    }
}

/** Lenient parser for error bodies. */
private val errorJson = Json { ignoreUnknownKeys = true; isLenient = true }

/**
 * For a 409 whose body is
 * `{"detail": {"code": "drops_results", "names": […]}}`, the listed names.
 * Null for anything else — a plain text `detail`, a non-list `names`, a
 * different `code` or an unparsable body.
 */
val SyncError.droppedNames: List<String>?
    get() {
        if (this !is SyncError.Http || status != 409) return null
        // Without a body there are no names to report.
        val raw = body ?: return null
        // A non-object root or a nested value inside names throws here, and the catch turns that
        // into null rather than an error.
        return try {
            // A string detail fails the cast and becomes null, so the code check below also
            // returns null.
            val detail = errorJson.parseToJsonElement(raw).jsonObject["detail"] as? JsonObject
            if (detail?.get("code")?.jsonPrimitive?.contentOrNull != "drops_results") return null
            (detail["names"] as? JsonArray)?.map { it.jsonPrimitive.content }
        } catch (_: Throwable) {
            null
        }
    }

/** True for an HTTP 404 answer. */
val SyncError.isNotFound: Boolean
    get() = this is SyncError.Http && status == 404
