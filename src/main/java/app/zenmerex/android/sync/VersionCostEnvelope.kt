/*
 * Wraps one VersionCost under the JSON key detail for serialization.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class VersionCostEnvelope(val detail: VersionCost)
