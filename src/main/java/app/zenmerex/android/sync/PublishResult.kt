package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/** A published share: its code and URL. */
@Serializable
data class PublishResult(val code: String, val url: String)
