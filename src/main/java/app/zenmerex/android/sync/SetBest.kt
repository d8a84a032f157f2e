/*
 * Serializable label and best text pair; decoding fails if either key is missing.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class SetBest(
    val label: String,
    val best: String,
)
