/*
 * Encodes an Instant as a string and back: writing truncates to whole seconds and formats as an
 * ISO-8601 instant, while reading hands the string to InstantSerializer.parse.
 */
package app.zenmerex.android.domain

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object EventTimestampSerializer : KSerializer<Instant> {
    override val descriptor = PrimitiveSerialDescriptor("EventTimestamp", PrimitiveKind.STRING)
    /**
     * Sub-second precision is dropped before formatting, so 12:00:00.750Z is written as 12:00:00Z
     * and a round trip loses the fraction.
     */
    override fun serialize(encoder: Encoder, value: Instant) =
        encoder.encodeString(DateTimeFormatter.ISO_INSTANT.format(value.truncatedTo(ChronoUnit.SECONDS)))
    override fun deserialize(decoder: Decoder): Instant =
        InstantSerializer.parse(decoder.decodeString())
}
