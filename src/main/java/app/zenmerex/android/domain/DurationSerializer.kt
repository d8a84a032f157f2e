/*
 * Converts a Duration to and from a one-key JSON object, and refuses any encoder or decoder that
 * is not JSON. Reading checks time, then distance, then the Open-like keys, so an object holding
 * both time and distance reads as Time.
 */
package app.zenmerex.android.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Keyed JSON form: `{"time":{"seconds":…}}`, `{"distance":{"meters":…}}` or
 * `{"open":{}}`; `calories` and `wattMinutes` keys read back as Open.
 */
object DurationSerializer : KSerializer<Duration> {
    /**
     * The descriptor lists no elements, because the JSON shape is built by hand through
     * encodeJsonElement.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Duration")

    override fun serialize(encoder: Encoder, value: Duration) {
        // check throws IllegalStateException for any non-JSON format.
        check(encoder is JsonEncoder) { "Duration is only ever stored as JSON" }
        encoder.encodeJsonElement(buildJsonObject {
            when (value) {
                is Duration.Time -> putJsonObject("time") { put("seconds", value.seconds) }
                is Duration.Distance -> putJsonObject("distance") { put("meters", value.meters) }
                is Duration.Open -> putJsonObject("open") {}
            }
        })
    }

    override fun deserialize(decoder: Decoder): Duration {
        check(decoder is JsonDecoder) { "Duration is only ever stored as JSON" }
        val obj = decoder.decodeJsonElement().jsonObject
        // A missing seconds key or a non-integer value throws instead of defaulting to zero.
        obj["time"]?.let { return Duration.Time(it.jsonObject.getValue("seconds").jsonPrimitive.int) }
        obj["distance"]?.let { return Duration.Distance(it.jsonObject.getValue("meters").jsonPrimitive.int) }
        // The contents under calories or wattMinutes are never read, so any value there yields
        // Open.
        if (obj.containsKey("open") || obj.containsKey("calories") || obj.containsKey("wattMinutes")) {
            return Duration.Open
        }
        // For example, {} or {"laps":{}} ends here.
        throw IllegalArgumentException("no known duration key in ${obj.keys}")
    }
}
