/*
 * A serializable text value paired with a boolean flag that defaults to false.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class StructureToken(val text: String, val diff: Boolean = false)
