/*
 * Serializable body that carries a workout's title, blocks, rest mode, erg type, and optional mode
 * and description.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.RestMode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * restMode and ergType map to rest_mode and erg_type; mode defaults to null and description to
 * JsonNull, so input that lacks either one still decodes.
 */
@Serializable
data class EditClubWorkoutBody(
    val title: String,
    val blocks: List<Block>,
    @SerialName("rest_mode") val restMode: RestMode,
    @SerialName("erg_type") val ergType: ErgType,
    val mode: String? = null,
    val description: JsonElement = JsonNull,
)
