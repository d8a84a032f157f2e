package app.zenmerex.android.sync

import app.zenmerex.android.domain.DomainJson
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The club facts of an open workout (who planned it, the brand, the identity
 * image, who has done it), riding on the series.
 *
 * One object read twice: the envelope decoded by hand, the inner item handed to
 * [DomainJson]. Read-only: serializing fails.
 */
object OpenWorkoutSerializer : KSerializer<OpenWorkout> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("OpenWorkout")

    /**
     * This returns Nothing, so every encode attempt throws.
     */
    override fun serialize(encoder: Encoder, value: OpenWorkout): Nothing {
        error("OpenWorkout is read-only — nothing uploads one.")
    }

    override fun deserialize(decoder: Decoder): OpenWorkout {
        // Only JSON works, because the same object is read once for the envelope fields and again,
        // whole, as a ClubWorkoutItem. Any other decoder throws.
        val element = ((decoder as? JsonDecoder)
            ?: error("OpenWorkout is JSON-only: it reads one object twice."))
                .decodeJsonElement().jsonObject
        // Absent or null fields fall back to the defaults. A non-integer done becomes 0, but a
        // club_id that is not a UUID makes UUID.fromString throw.
        return OpenWorkout(
            source = element["source"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            clubId = element["club_id"]?.jsonPrimitive?.contentOrNull
                ?.let(UUID::fromString),
            done = element["done"]?.jsonPrimitive?.intOrNull ?: 0,
            brandColour = element["brand_colour"]?.jsonPrimitive?.contentOrNull,
            clubHasImage = element["club_has_image"]?.jsonPrimitive?.booleanOrNull ?: false,
            imageVersion = element["image_version"]?.jsonPrimitive?.contentOrNull,
            workout = DomainJson.json.decodeFromJsonElement(
                ClubWorkoutItem.serializer(),
                element,
            ),
        )
    }
}
