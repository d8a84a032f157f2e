/*
 * Turns a workout template into a serializable request body: the companion factory copies the
 * template's fields one to one, and rest mode and erg type are written under snake_case keys.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.WorkoutTemplate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for publishing a workout to a club. */
@Serializable
internal data class CreateClubWorkoutBody(
    val title: String,
    val blocks: List<Block>,
    @SerialName("rest_mode") val restMode: RestMode,
    @SerialName("erg_type") val ergType: ErgType,
    val description: String? = null,
) {
    companion object {
        /**
         * Takes each field straight from the draft without checking or changing it.
         */
        fun of(draft: WorkoutTemplate): CreateClubWorkoutBody =
            CreateClubWorkoutBody(
                title = draft.title,
                blocks = draft.blocks,
                restMode = draft.restMode,
                ergType = draft.ergType,
                description = draft.description,
            )
    }
}
