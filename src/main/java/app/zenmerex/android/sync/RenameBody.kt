/*
 * Holds a single required name string as a kotlinx-serializable value.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class RenameBody(val name: String)
