/*
 * Stores a BlockEntry as a one-key JSON object, with its fields nested under "work" or "rest".
 * serialize copies the variant's fields into a private body class, encodes that with the encoder's
 * own Json instance, and writes the wrapper. deserialize reads the whole element, then looks for
 * "work" before "rest". Both directions fail on any non-JSON format.
 */
package app.zenmerex.android.domain

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Manual JSON shape for persistence: `{"work": {...}}` / `{"rest": {...}}`.
 */
object BlockEntrySerializer : KSerializer<BlockEntry> {
    /**
     * The descriptor names the type but lists no elements, because the shape is written by hand
     * with encodeJsonElement.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("BlockEntry")

    override fun serialize(encoder: Encoder, value: BlockEntry) {
        val je = encoder as? JsonEncoder ?: error("BlockEntry is only ever stored as JSON")
        val obj = when (value) {
            is BlockEntry.Work -> buildJsonObject {
                // Encoding through je.json applies the caller's Json configuration to the nested
                // body.
                put("work", je.json.encodeToJsonElement(WorkBody.serializer(), WorkBody(value.id, value.target, value.duration)))
            }
            is BlockEntry.Rest -> buildJsonObject {
                put("rest", je.json.encodeToJsonElement(RestBody.serializer(), RestBody(value.id, value.duration)))
            }
        }
        je.encodeJsonElement(obj)
    }

    override fun deserialize(decoder: Decoder): BlockEntry {
        val jd = decoder as? JsonDecoder ?: error("BlockEntry is only ever stored as JSON")
        val o = jd.decodeJsonElement().jsonObject
        // If an object carries both keys, "work" wins and "rest" is ignored.
        o["work"]?.let {
            val b = jd.json.decodeFromJsonElement(WorkBody.serializer(), it)
            return BlockEntry.Work(b.id, b.target, b.duration)
        }
        o["rest"]?.let {
            val b = jd.json.decodeFromJsonElement(RestBody.serializer(), it)
            return BlockEntry.Rest(b.id, b.duration)
        }
        // An empty object or one with only other keys ends here, and the message lists the keys
        // found.
        throw IllegalArgumentException("BlockEntry JSON has neither work nor rest: ${o.keys}")
    }

    /**
     * target defaults to null, so a work body without a "target" key still decodes.
     */
    @Serializable
    private class WorkBody(
        @Serializable(with = app.zenmerex.android.domain.UUIDSerializer::class) val id: UUID,
        @Serializable(with = app.zenmerex.android.domain.TargetSerializer::class) val target: Target? = null,
        @Serializable(with = app.zenmerex.android.domain.DurationSerializer::class) val duration: Duration,
    )

    @Serializable
    private class RestBody(
        @Serializable(with = app.zenmerex.android.domain.UUIDSerializer::class) val id: UUID,
        @Serializable(with = app.zenmerex.android.domain.DurationSerializer::class) val duration: Duration,
    )
}
