package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for deleting the account, carrying the e-mail typed to confirm it. */
@Serializable
internal data class DeleteAccountBody(
    @SerialName("confirm_email") val confirmEmail: String,
)
