/*
 * Serializable record; JSON key erg_changed maps to ergChanged, other keys match property names.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VersionCost(
    val attempts: Int,
    @SerialName("erg_changed") val ergChanged: Boolean,
    val title: String,
    val body: String,
)
