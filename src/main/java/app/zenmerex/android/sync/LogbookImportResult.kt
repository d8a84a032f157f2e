package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tally of a logbook import for the given template.
 */
@Serializable
data class LogbookImportResult(
    @SerialName("template_id") val templateId: String,
    val title: String,
    val adopted: Boolean = false,
    val imported: Int = 0,
    @SerialName("already_imported") val alreadyImported: Int = 0,
    @SerialName("refused_rowed") val refusedRowed: Int = 0,
    @SerialName("merged_groups") val mergedGroups: Int = 0,
)
