/*
 * Converts SessionEvent values to and from a single-key JSON wrapper for kotlinx.serialization,
 * and works only with Json encoders and decoders. serialize picks a case name and the matching
 * subtype serializer, encodes the event to a JsonElement, then nests it under "_0" inside an
 * object keyed by that case name. deserialize reverses the steps: it checks for exactly one key,
 * takes the object under "_0", and routes it by case name to the same subtype serializer. The case
 * names in the two when blocks must stay paired, or written events will not read back.
 */
package app.zenmerex.android.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Stores each event as `{ "<case>": { "_0": payload } }`. The decoder accepts
 * only that shape: exactly one case key whose value holds an object under `_0`.
 */
object SessionEventSerializer : KSerializer<SessionEvent> {
    /**
     * The descriptor declares no elements, because the wrapper shape is built by hand as a
     * JsonElement.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("SessionEvent")
    /**
     * Used both when writing and when reading, so changing it makes previously stored events
     * unreadable.
     */
    private const val PAYLOAD = "_0"

    override fun serialize(encoder: Encoder, value: SessionEvent) {
        // The cast is required because encodeJsonElement and the json instance exist only on
        // JsonEncoder.
        val enc = encoder as? JsonEncoder
            ?: throw IllegalStateException("SessionEvent is only ever stored as JSON")
        // Reusing the encoder's Json instance keeps the caller's configuration for the nested
        // payload encode.
        val json = enc.json
        // With no else branch, this when expression must cover every subtype, so a new subtype
        // will not compile until it gets a case name here and in deserialize.
        val (caseName, payload) = when (value) {
            is SessionEvent.GeneralStatus -> "generalStatus" to
                json.encodeToJsonElement(SessionEvent.GeneralStatus.serializer(), value)
            is SessionEvent.AdditionalStatus1 -> "additionalStatus1" to
                json.encodeToJsonElement(SessionEvent.AdditionalStatus1.serializer(), value)
            is SessionEvent.StrokeData -> "stroke" to
                json.encodeToJsonElement(SessionEvent.StrokeData.serializer(), value)
            is SessionEvent.AdditionalStrokeData -> "additionalStroke" to
                json.encodeToJsonElement(SessionEvent.AdditionalStrokeData.serializer(), value)
            is SessionEvent.SplitInterval -> "splitInterval" to
                json.encodeToJsonElement(SessionEvent.SplitInterval.serializer(), value)
            is SessionEvent.AdditionalSplitInterval -> "additionalSplitInterval" to
                json.encodeToJsonElement(SessionEvent.AdditionalSplitInterval.serializer(), value)
            is SessionEvent.EndOfWorkout -> "endOfWorkout" to
                json.encodeToJsonElement(SessionEvent.EndOfWorkout.serializer(), value)
            is SessionEvent.HeartRateSample -> "heartRate" to
                json.encodeToJsonElement(SessionEvent.HeartRateSample.serializer(), value)
        }
        enc.encodeJsonElement(buildJsonObject {
            // For example, a HeartRateSample is written as {"heartRate": {"_0": {…its fields…}}}.
            put(caseName, buildJsonObject { put(PAYLOAD, payload) })
        })
    }

    override fun deserialize(decoder: Decoder): SessionEvent {
        val dec = decoder as? JsonDecoder
            ?: throw IllegalStateException("SessionEvent is only ever stored as JSON")
        val element = dec.decodeJsonElement().jsonObject
        // Rejects both {} and objects with two case keys, so first() below always has exactly one
        // entry.
        if (element.size != 1) {
            throw SerializationException("SessionEvent: expected exactly one case key, found ${element.keys}")
        }
        val (caseName, wrapped) = element.entries.first()
        // Both casts use as?, so a non-object wrapper, a missing "_0" or a non-object payload such
        // as {"stroke":{"_0":5}} all end in this same exception.
        val payload = (wrapped as? JsonObject)?.get(PAYLOAD) as? JsonObject
            ?: throw SerializationException(
                "SessionEvent.$caseName: expected {\"$PAYLOAD\": {...}}, found $wrapped",
            )
        val json = dec.json
        // An unrecognised case key throws instead of being skipped, so one unknown event fails
        // this decode.
        return when (caseName) {
            "generalStatus" -> json.decodeFromJsonElement(SessionEvent.GeneralStatus.serializer(), payload)
            "additionalStatus1" -> json.decodeFromJsonElement(SessionEvent.AdditionalStatus1.serializer(), payload)
            "stroke" -> json.decodeFromJsonElement(SessionEvent.StrokeData.serializer(), payload)
            "additionalStroke" -> json.decodeFromJsonElement(SessionEvent.AdditionalStrokeData.serializer(), payload)
            "splitInterval" -> json.decodeFromJsonElement(SessionEvent.SplitInterval.serializer(), payload)
            "additionalSplitInterval" -> json.decodeFromJsonElement(SessionEvent.AdditionalSplitInterval.serializer(), payload)
            "endOfWorkout" -> json.decodeFromJsonElement(SessionEvent.EndOfWorkout.serializer(), payload)
            "heartRate" -> json.decodeFromJsonElement(SessionEvent.HeartRateSample.serializer(), payload)
            else -> throw SerializationException("SessionEvent: unknown case `$caseName`")
        }
    }
}
