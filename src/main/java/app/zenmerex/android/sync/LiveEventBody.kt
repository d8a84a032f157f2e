/*
 * Holds an opening and a closing instant for kotlinx serialization; the JSON keys are opens_at and
 * closes_at, and InstantSerializer converts each value.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveEventBody(
    @SerialName("opens_at") @Serializable(with = InstantSerializer::class)
    val opensAt: Instant,
    @SerialName("closes_at") @Serializable(with = InstantSerializer::class)
    val closesAt: Instant,
)
