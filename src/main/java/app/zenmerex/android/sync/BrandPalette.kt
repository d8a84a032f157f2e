package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/** Brand palette tokens. */
@Serializable
data class BrandPalette(val palette: List<String> = emptyList())
