package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body returned after a successful sign-in: `{token, name, email, account_id}`
 * plus the optional `is_new` and `logbook_connected` flags, which default to
 * false when absent.
 */
@Serializable
internal data class SignedIn(
    val token: String,
    val name: String,
    val email: String,
    @SerialName("account_id") val accountId: Int,
    @SerialName("is_new") val isNew: Boolean = false,
    @SerialName("logbook_connected") val logbookConnected: Boolean = false,
)
