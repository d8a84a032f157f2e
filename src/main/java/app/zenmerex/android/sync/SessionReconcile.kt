package app.zenmerex.android.sync

import app.zenmerex.android.domain.UUIDSerializer
import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * Два списка uuid'ов, `mine` и `foreign`; оба по умолчанию пустые.
 */
@Serializable
data class SessionReconcile(
    val mine: List<@Serializable(with = UUIDSerializer::class) UUID> = emptyList(),
    val foreign: List<@Serializable(with = UUIDSerializer::class) UUID> = emptyList(),
)
