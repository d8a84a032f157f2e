/*
 * Decodes a session upload reply; an absent club_completion key yields null clubCompletion.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionUploadResponse(
    @SerialName("club_completion") val clubCompletion: ClubCompletion? = null,
)
