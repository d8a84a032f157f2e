/*
 * Serializable body carrying one required hidden flag, with no default.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class HiddenBody(val hidden: Boolean)
