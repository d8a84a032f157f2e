package app.zenmerex.android.sync

import app.zenmerex.android.domain.ErgType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Conversion result: `{"erg_type": …, "converted": n}`.
 *
 * `erg_type` travels as the raw string; [ergType] maps it through
 * [ErgType.fromRaw].
 */
@Serializable
data class ClubErgResult(
    @SerialName("erg_type") val ergTypeRaw: String? = null,
    val converted: Int = 0,
) {
    /**
     * This getter has no backing field, so it is not serialized; a missing erg_type reaches
     * fromRaw as null.
     */
    val ergType: ErgType? get() = ErgType.fromRaw(ergTypeRaw)
}
