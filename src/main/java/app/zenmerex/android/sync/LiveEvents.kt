/*
 * Models a serialized payload listing live event items, with publishing and admin flags.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveEvents(
    val publishing: Boolean,
    @SerialName("is_admin") val isAdmin: Boolean,
    val events: List<LiveEventItem>,
)
