package app.zenmerex.android.sync

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.UUIDSerializer
import app.zenmerex.android.domain.WorkoutIdentity
import app.zenmerex.android.domain.WorkoutTemplate
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * The template fields sent when uploading a workout template, snake_case on
 * the wire. Only `id`, `title` and `blocks` are required; the rest fall back
 * to their defaults when absent.
 */
@Serializable
data class TemplateUpload(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    val title: String,
    val blocks: List<Block>,
    @SerialName("rest_mode") val restMode: RestMode = RestMode.Timed,
    @SerialName("erg_type") val ergType: ErgType = ErgType.Rower,
    // Version the template was built against; `null` when unknown.
    @SerialName("on_version") val onVersion: String? = null,
    // Stamp of the row the edit was based on; `null` when there is none.
    @SerialName("base_updated_at")
    @Serializable(with = InstantSerializer::class) val baseUpdatedAt: Instant? = null,
    // Free-form coaching notes as JSON; [JsonNull] when absent.
    val description: JsonElement = JsonNull,
) {
    /**
     * Because `of` passes restMode and ergType from the template, the constructor defaults only
     * apply when a payload is decoded without those keys or built directly. Since `of` never sets
     * onVersion or baseUpdatedAt, a caller that needs them sets them with copy() on the result.
     */
    companion object {
        /**
         * A [WorkoutTemplate]'s upload payload. The blocks are canonicalized
         * via [WorkoutIdentity.canonical] and the description goes through
         * [descriptionOnTheWire]; `onVersion` and `baseUpdatedAt` stay unset.
         */
        fun of(template: WorkoutTemplate) = TemplateUpload(
            id = template.id,
            title = template.title,
            blocks = WorkoutIdentity.canonical(template.blocks),
            restMode = template.restMode,
            ergType = template.ergType,
            description = descriptionOnTheWire(template.description),
        )
    }
}
