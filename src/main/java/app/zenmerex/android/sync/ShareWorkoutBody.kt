/*
 * Request body carrying one template UUID, encoded as JSON key template_id.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * UUID needs UUIDSerializer, attached on the property's type.
 */
@Serializable
data class ShareWorkoutBody(@SerialName("template_id") val templateId: @Serializable(UUIDSerializer::class) UUID)
