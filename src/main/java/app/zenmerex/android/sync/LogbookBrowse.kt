/*
 * Holds a decoded logbook browse response: grouped and loose results, cache state and an optional
 * error. Every field has a default, so missing keys still decode.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogbookBrowse(
    val groups: List<LogbookGroup> = emptyList(),
    val loose: List<LooseResult> = emptyList(),
    val cache: CacheState = CacheState(),
    val error: String? = null,
) {
    /**
     * Both timestamps are read from snake_case keys and kept as unparsed strings, null when
     * absent; results defaults to zero.
     */
    @Serializable
    data class CacheState(
        val results: Int = 0,
        @SerialName("swept_at") val sweptAt: String? = null,
        @SerialName("refreshed_at") val refreshedAt: String? = null,
    )
}
