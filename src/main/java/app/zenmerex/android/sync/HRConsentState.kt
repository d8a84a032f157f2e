/*
 * Serializable holder for the HR consent start value, read from key hr_consent_since.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HRConsentState(
    @SerialName("hr_consent_since")
    val hrConsentSince: String? = null,
)
