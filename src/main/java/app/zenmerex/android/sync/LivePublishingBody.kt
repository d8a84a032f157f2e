/*
 * Serializable body with one allowed flag, encoded by kotlinx.serialization as a single-field
 * object.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class LivePublishingBody(val allowed: Boolean)
