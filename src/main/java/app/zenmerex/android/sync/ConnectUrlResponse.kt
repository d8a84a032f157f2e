/*
 * Serializable holder for a single url string field.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class ConnectUrlResponse(val url: String)
