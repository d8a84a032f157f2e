/*
 * Describes one result record serialized with kotlinx.serialization; custom serializers handle the
 * UUID and Instant fields.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so keys absent from the input decode as false or null.
 */
@Serializable
data class MyResult(
    val done: Boolean = false,
    val rank: Int? = null,
    val value: Double? = null,
    val metric: String? = null,
    @SerialName("value_str") val valueStr: String? = null,
    @SerialName("session_id")
    @Serializable(with = UUIDSerializer::class)
    val sessionId: UUID? = null,
    @SerialName("rowed_at")
    @Serializable(with = InstantSerializer::class)
    val rowedAt: Instant? = null,
)
