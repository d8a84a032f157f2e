package app.zenmerex.android.sync

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.UUIDSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * Request body for a Concept2 logbook import, serialized with snake_case keys.
 *
 * `logbook_ids` is nullable and omitted from the output when `null`.
 */
@Serializable
data class LogbookImportBody(
    @SerialName("group_key") val groupKey: String,
    @SerialName("also_group_keys") val alsoGroupKeys: List<String> = emptyList(),
    val title: String,
    val blocks: List<Block> = emptyList(),
    @SerialName("erg_type") val ergType: String? = null,
    @SerialName("rest_mode") val restMode: RestMode = RestMode.Timed,
    @SerialName("template_id")
    @Serializable(with = UUIDSerializer::class)
    val templateId: UUID? = null,
    @SerialName("logbook_ids") val logbookIds: List<Int>? = null,
)
