/*
 * Carries an optional detail text and store link, keyed "store_url" when serialized.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Either key may be absent, and its property then defaults to null.
 */
@Serializable
data class UpgradeRequiredBody(
    val detail: String? = null,
    @SerialName("store_url") val storeUrl: String? = null,
)
