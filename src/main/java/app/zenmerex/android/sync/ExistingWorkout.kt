/*
 * Serializable workout record keyed by a UUID; attempts and last_rowed fall back to 0 and null
 * when missing from input.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.UUIDSerializer

import java.util.UUID

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExistingWorkout(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    val title: String,
    val attempts: Int = 0,
    @SerialName("last_rowed") val lastRowed: String? = null,
)
