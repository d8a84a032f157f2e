/*
 * Serializes Instant as a plain string: writing always uses the ISO instant form in UTC, while
 * reading goes through parse, which tries several ISO-8601 shapes in turn. The first parser that
 * succeeds wins, and text with no offset is read as UTC.
 */
package app.zenmerex.android.domain

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Shared ISO-8601 date serializer. */
object InstantSerializer : KSerializer<Instant> {
    /**
     * Declared as a string primitive so formats encode the value as a bare string.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) =
        encoder.encodeString(DateTimeFormatter.ISO_INSTANT.format(value))

    override fun deserialize(decoder: Decoder): Instant =
        parse(decoder.decodeString())

    /**
     * Lenient parse. Tries, in order:
     * 1. Instant.parse(raw).
     * 2. OffsetDateTime.parse(raw).toInstant() — explicit offset (Z or ±HH:MM).
     * 3. LocalDateTime.parse(raw) with UTC offset — zoneless fallback.
     */
    fun parse(raw: String): Instant {
        try {
            return Instant.parse(raw)
        } catch (e: Throwable) {
            // fall through
        }
        try {
            return OffsetDateTime.parse(raw).toInstant()
        } catch (e: Throwable) {
            // fall through
        }
        // Text without any offset is pinned to UTC rather than the device zone.
        try {
            return LocalDateTime.parse(raw)
                .toInstant(ZoneOffset.UTC)
        } catch (e: Throwable) {
            // fall through
        }
        // Reached only when all three parsers reject the text.
        throw IllegalArgumentException("Unrecognized date format: $raw")
    }
}
