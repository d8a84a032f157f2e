/*
 * Decodes a workout description tolerantly, inspecting the raw element under JSON and otherwise
 * reading a plain string with failures turned into null.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads a description only when it is a JSON string; any other shape decodes to null.
 */
object LenientDescriptionSerializer : KSerializer<String?> {
    /**
     * Marked nullable so null round-trips.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("WorkoutDescription", PrimitiveKind.STRING).nullable

    override fun serialize(encoder: Encoder, value: String?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value)
    }

    override fun deserialize(decoder: Decoder): String? {
        // Taking the whole element consumes numbers, objects or arrays without throwing.
        val element = (decoder as? JsonDecoder)?.decodeJsonElement()
        if (element != null) {
            // A number such as 42, or JSON null, fails isString and yields null.
            return (element as? JsonPrimitive)?.takeIf { it.isString }?.content
        }
        // Outside JSON, any decode exception becomes null.
        return runCatching { decoder.decodeString() }.getOrNull()
    }
}
