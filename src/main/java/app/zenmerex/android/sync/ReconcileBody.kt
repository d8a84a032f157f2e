/*
 * Serializable body holding a list of session ids, encoded under the key session_ids.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReconcileBody(@SerialName("session_ids") val sessionIds: List<String>)
