package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/**
 * Request body for an ask call. [message] is optional and defaults to null when there is no
 * user-typed text.
 */
@Serializable
data class AskBody(
    val message: String? = null,
)
