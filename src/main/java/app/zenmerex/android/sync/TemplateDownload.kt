package app.zenmerex.android.sync

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.UUIDSerializer
import app.zenmerex.android.domain.WorkoutTemplate
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A downloaded workout template. Blocks decode directly into
 * [app.zenmerex.android.domain.Block]. A row without [restMode] decodes as
 * [RestMode.Timed].
 */
@Serializable
data class TemplateDownload(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID,
    val title: String,
    @SerialName("rest_mode") val restMode: RestMode = RestMode.Timed,
    @SerialName("erg_type") val ergType: ErgType? = null,
    val blocks: List<Block> = emptyList(),
    @SerialName("created_at") @Serializable(with = InstantSerializer::class) val createdAt: Instant,
    @SerialName("updated_at") @Serializable(with = InstantSerializer::class) val updatedAt: Instant,
    // Decoded leniently; see LenientDescriptionSerializer.
    @Serializable(with = LenientDescriptionSerializer::class) val description: String? = null,
) {
    /** The local domain [WorkoutTemplate] for this row; a missing [ergType] becomes [ErgType.Rower]. */
    fun asTemplate(): WorkoutTemplate = WorkoutTemplate(
        id = id,
        title = title,
        blocks = blocks,
        createdAt = createdAt,
        updatedAt = updatedAt,
        restMode = restMode,
        ergType = ergType ?: ErgType.Rower,
        description = description,
    )
}
