/*
 * Serializable body with one publish flag, encoded by kotlinx.serialization as a single-field
 * object.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class LivePublishBody(val publish: Boolean)
