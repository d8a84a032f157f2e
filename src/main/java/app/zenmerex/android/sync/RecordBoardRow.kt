/*
 * Serializable board row; ergType reads the erg_type key, and an absent best or count decodes as
 * null or zero.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecordBoardRow(
    val key: String,
    val metric: String,
    val target: Int,
    val label: String,
    @SerialName("erg_type") val ergType: String,
    val best: RecordEffort? = null,
    val count: Int = 0,
)
