/*
 * Serializable body with one required Boolean, encoded under the key on.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class OnItsOwnBody(val on: Boolean)
