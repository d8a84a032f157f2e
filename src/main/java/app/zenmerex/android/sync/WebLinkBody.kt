/*
 * Serializable record with one string, encoded under the JSON key path.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class WebLinkBody(val path: String)
