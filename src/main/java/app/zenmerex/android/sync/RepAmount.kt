/*
 * Serializable pair of doubles m and s, each defaulting to 0.0 when absent.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class RepAmount(
    val m: Double = 0.0,
    val s: Double = 0.0,
)
