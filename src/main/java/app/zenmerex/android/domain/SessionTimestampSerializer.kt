package app.zenmerex.android.domain

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Encodes an Instant as `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'` in UTC: always exactly
// three fractional digits, rounded to the nearest millisecond. Decoding uses
// InstantSerializer's parser.
object SessionTimestampSerializer : KSerializer<Instant> {
    /**
     * Declared as a string primitive, so the value is written as one JSON string.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("SessionTimestamp", PrimitiveKind.STRING)

    // 'T' and 'Z' are literals; the formatter's zone is UTC so the literal
    // 'Z' is accurate. 'SSS' gives exactly three fractional-second digits.
    private val MILLIS: DateTimeFormatter =
        DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    fun format(value: Instant): String {
        // Rounds half up to the millisecond: nano 123_500_000 writes .124, and 123_499_999 writes
        // .123. The carry can roll into the next second.
        val truncated = value.truncatedTo(ChronoUnit.MILLIS)
        val nanos = value.nano % 1_000_000
        val rounded = if (nanos >= 500_000) truncated.plusMillis(1) else truncated
        return MILLIS.format(rounded)
    }

    override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeString(format(value))
    }

    override fun deserialize(decoder: Decoder): Instant =
        InstantSerializer.parse(decoder.decodeString())
}
