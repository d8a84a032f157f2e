/*
 * Holds a serializable payload made of a title, an optional erg type, a list of import history
 * entries and an optional template UUID.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only title is required when decoding; any missing field takes its default of null or an empty
 * list.
 */
@Serializable
data class HistoryPreviewBody(
    val title: String,
    @SerialName("erg_type") val ergType: ErgType? = null,
    val entries: List<ImportHistoryEntry> = emptyList(),
    @Serializable(with = UUIDSerializer::class)
    @SerialName("template_id") val templateId: UUID? = null,
)
