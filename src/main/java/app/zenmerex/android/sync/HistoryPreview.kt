/*
 * Describes past results offered for import, decoded by kotlinx.serialization from snake_case
 * keys; every field has a default, so absent keys still decode, and the getters below split
 * results by group.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Preview of past results offered for import, split by [PastResult.Group].
 */
@Serializable
data class HistoryPreview(
    val results: List<PastResult> = emptyList(),
    @SerialName("already_imported")
    val alreadyImported: Int = 0,
    @SerialName("unavailable_reason")
    val unavailableReason: String? = null,
    @SerialName("suggested_title")
    val suggestedTitle: String? = null,
    @SerialName("existing_workout")
    val existingWorkout: ExistingWorkout? = null,
) {
    /**
     * Each getter refilters results on every access, keeping their order, and has no backing
     * field, so it is not serialized.
     */
    val newResults: List<PastResult> get() = results.filter { it.group == PastResult.Group.New }
    val importedResults: List<PastResult> get() = results.filter { it.group == PastResult.Group.Imported }
    val rowedResults: List<PastResult> get() = results.filter { it.group == PastResult.Group.Rowed }
}
