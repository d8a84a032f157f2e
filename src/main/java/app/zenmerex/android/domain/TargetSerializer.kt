package app.zenmerex.android.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Serializes [Target] to a **flat one-key JSON** object — not a Kotlin sealed class discriminator.
 *
 * | `Target` case            | JSON                       |
 * |--------------------------|----------------------------|
 * | `.pace(s per 500m)`      | `{ "paceSecondsPer500m": s }` |
 * | `.paceRelativeTo5k(s)`   | `{ "paceRelativeTo5kSeconds": s }` (signed) |
 * | `.watts(w)`              | `{ "watts": w }`           |
 * | `.wattsRelativeTo5k(%)`  | `{ "wattsPercentOf5k": % }`|
 * | `.wattsRelativeToFTP(%)` | `{ "wattsPercentOfFTP": % }` |
 * | `.strokeRate(spm)`       | `{ "strokeRate": spm }`    |
 * | `.heartRateZone(z)`      | `{ "heartRateZone": 1…5 }` |
 *
 * Only works through [JsonEncoder] / [JsonDecoder]; any other format is rejected.
 */
object TargetSerializer : KSerializer<Target> {

    /**
     * The descriptor lists no elements. The object shape is written and read by hand as a
     * JsonElement.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Target")

    override fun serialize(encoder: Encoder, value: Target) {
        // Any non-JSON encoder fails here with IllegalStateException.
        val json = encoder as? JsonEncoder ?: error("Target is only ever stored as JSON")
        val element = buildJsonObject {
            // Pace goes through swiftNumber, so 110.0 is written as 110 and 107.5 as 107.5.
            when (value) {
                is Target.Pace -> put("paceSecondsPer500m", swiftNumber(value.secondsPer500m))
                is Target.PaceRelativeTo5k -> put("paceRelativeTo5kSeconds", JsonPrimitive(value.offsetSeconds))
                is Target.Watts -> put("watts", JsonPrimitive(value.watts))
                is Target.WattsRelativeTo5k -> put("wattsPercentOf5k", JsonPrimitive(value.percent))
                is Target.WattsRelativeToFTP -> put("wattsPercentOfFTP", JsonPrimitive(value.percent))
                is Target.StrokeRate -> put("strokeRate", JsonPrimitive(value.rate))
                is Target.HeartRateZone -> put("heartRateZone", JsonPrimitive(value.zone.rawValue))
            }
        }
        json.encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): Target {
        val json = decoder as? JsonDecoder ?: error("Target is only ever stored as JSON")
        val obj = json.decodeJsonElement().jsonObject

        // Keys are tried in this fixed order and the first one present wins, so an object carrying
        // both "watts" and "strokeRate" decodes as watts.
        number(obj, "paceSecondsPer500m")?.let { return Target.Pace(it) }
        whole(obj, "paceRelativeTo5kSeconds")?.let { return Target.PaceRelativeTo5k(it) }
        whole(obj, "watts")?.let { return Target.Watts(it) }
        whole(obj, "wattsPercentOf5k")?.let { return Target.WattsRelativeTo5k(it) }
        whole(obj, "wattsPercentOfFTP")?.let { return Target.WattsRelativeToFTP(it) }
        whole(obj, "strokeRate")?.let { return Target.StrokeRate(it) }
        val zoneRaw = whole(obj, "heartRateZone")
        // A zone value HRZone.fromRaw rejects fails the whole decode instead of reaching the error
        // below.
        if (zoneRaw != null) {
            return Target.HeartRateZone(
                HRZone.fromRaw(zoneRaw) ?: throw IllegalArgumentException("heartRateZone $zoneRaw is not 1\u20265"),
            )
        }
        // Reached for an empty object, or one whose keys are all unrecognized.
        throw IllegalArgumentException("Target JSON has no recognized target key: ${obj.keys}")
    }

    // A bare `number` can come back as an integer or a float; both are read as a Double. Missing or
    // JSON null gives null.
    private fun number(obj: JsonObject, key: String): Double? {
        val primitive = obj[key] ?: return null
        // JSON null counts as absent, so {"watts": null, "strokeRate": 28} decodes as a stroke
        // rate.
        if (primitive is JsonNull) return null
        // The primitive's content is parsed, so a quoted numeral is also accepted. Non-numeric
        // content throws.
        return primitive.jsonPrimitive.double
    }

    // Writes a finite whole value as a bare integer (e.g. `{"watts": 200}`, not `200.0`), the way Swift
    // encoders write whole numbers; only a genuinely fractional value keeps a float.
    private fun swiftNumber(value: Double): JsonPrimitive = if (value.isFinite() && value == Math.rint(value) &&
        kotlin.math.abs(value) < 1e15
    ) {
        // Below 1e15 the Long conversion is exact. Larger or non-finite values stay floats.
        JsonPrimitive(value.toLong())
    } else {
        JsonPrimitive(value)
    }

    // Strict: a fractional value is rejected rather than silently truncated into a different target
    // than the one authored.
    private fun whole(obj: JsonObject, key: String): Int? {
        val d = number(obj, key) ?: return null
        // 200.0 passes as 200, while 200.5 throws IllegalArgumentException. NaN never equals
        // itself, so it is rejected too.
        require(d == Math.rint(d)) { "$key must be a whole number, got $d" }
        return d.toInt()
    }
}
