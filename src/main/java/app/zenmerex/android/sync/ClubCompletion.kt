/*
 * Records whether a completion counted; the message defaults to null when absent.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class ClubCompletion(
    val counted: Boolean,
    val message: String? = null,
)
