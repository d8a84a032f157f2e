package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/**
 * Request body carrying an email address and a scheme.
 */

@Serializable
data class EmailBody(
    val email: String,
    val scheme: String,
)
