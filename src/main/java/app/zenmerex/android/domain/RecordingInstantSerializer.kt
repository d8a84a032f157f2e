/*
 * Writes recording timestamps as ISO-8601 UTC strings cut to whole seconds, and reads them back
 * through InstantSerializer.parse.
 */
package app.zenmerex.android.domain

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Recording timestamps as ISO-8601 in UTC with second precision and no fractional seconds.
 */
object RecordingInstantSerializer : KSerializer<Instant> {
    /**
     * The STRING primitive kind makes formats treat each timestamp as a plain string value.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("RecordingInstant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) {
        // Truncation drops the fraction rather than rounding, so 12:00:05.9Z is written as
        // 12:00:05Z.
        encoder.encodeString(DateTimeFormatter.ISO_INSTANT.format(value.truncatedTo(ChronoUnit.SECONDS)))
    }

    override fun deserialize(decoder: Decoder): Instant = InstantSerializer.parse(decoder.decodeString())
}
