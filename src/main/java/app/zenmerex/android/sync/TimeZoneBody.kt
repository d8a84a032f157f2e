/*
 * Holds one time zone string, serialized under the key "time_zone".
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TimeZoneBody(@SerialName("time_zone") val timeZone: String)
