package app.zenmerex.android.ui.shared

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cache in-memory pentru imaginile cluburilor, adresate prin URL public + version-tag:
 * schimbarea version-tag-ului produce un URL nou.
 */
object ClubImages {

    /** clubId → version-tag al imaginii. */
    private val versions = ConcurrentHashMap<UUID, String>()

    /** Bitmap-uri decodate, cel mult 48 de intrări. */
    private val pictures = LruCache<String, ImageBitmap>(48)

    fun version(clubId: UUID): String? = versions[clubId]

    fun record(version: String?, clubId: UUID) {
        // A null version drops the entry, so url() falls back to an untagged address.
        if (version == null) versions.remove(clubId) else versions[clubId] = version
    }

    /** URL-ul public al imaginii, cu version-tag; null dacă clubul n-are imagine sau baza lipsește. */
    fun url(base: String?, clubId: UUID, hasImage: Boolean, imageVersion: String?): String? {
        if (!hasImage || base.isNullOrBlank()) return null
        // An explicit imageVersion wins over the recorded one. With neither, the URL has no query,
        // e.g. base ".../" gives ".../clubs/<id>/image".
        val tag = (imageVersion ?: version(clubId))?.let { "?v=$it" }.orEmpty()
        return "${base.trimEnd('/')}/clubs/$clubId/image$tag"
    }

    /**
     * Keyed by full URL, so a new version tag misses and forces a fresh load.
     */
    fun cached(url: String): ImageBitmap? = pictures[url]

    /** Descarcă și decodează bitmap-ul dintr-un URL, apoi îl pune în cache. Null dacă descărcarea ori decodarea eșuează. */
    suspend fun load(url: String): ImageBitmap? {
        return withContext(Dispatchers.IO) {
            val bitmap = runCatching {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 10_000
                }
                try {
                    // A non-200 answer yields null and nothing is cached, so a later load retries.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
            if (bitmap != null) pictures.put(url, bitmap)
            bitmap
        }
    }
}
