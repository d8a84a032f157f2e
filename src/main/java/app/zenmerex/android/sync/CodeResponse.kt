package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/// Response body carrying a single `code` value.
@Serializable
internal data class CodeResponse(val code: String)
