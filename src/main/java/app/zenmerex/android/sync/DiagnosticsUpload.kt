/*
 * Serializable diagnostics payload: installId is written under the JSON key install_id, and the
 * other fields under their own names.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticsUpload(
    @SerialName("install_id") val installId: String,
    val client: String,
    val reason: String,
    val lines: List<String>,
)
