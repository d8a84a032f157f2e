/*
 * Holds one URL string as a kotlinx-serializable value.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/**
 * Serialized with a single field named url.
 */
@Serializable
data class WebLinkOut(val url: String)
