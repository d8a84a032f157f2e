package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Server reply to a sign-in request. */
@Serializable
data class SignInRequested(
    val sent: Boolean,
    val email: String,
    @SerialName("expires_in_minutes") val expiresInMinutes: Int = 0,
)
