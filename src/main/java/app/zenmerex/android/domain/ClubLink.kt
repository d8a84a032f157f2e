package app.zenmerex.android.domain

import java.net.URI
import java.util.UUID

/** A parsed link: `/c/ROW-…` (club), `/join/…` (invite), `/cw/<uuid>` (club workout). */
sealed interface ClubLink {
    data class Club(val code: String) : ClubLink
    data class Invite(val token: String) : ClubLink
    data class Workout(val id: UUID) : ClubLink

    companion object {
        /**
         * Parses a link. Returns null unless the host is the
         * current backend host (a link pointing at a different server is ignored).
         */
        fun parse(url: String, backendUrl: String): ClubLink? {
            val u = runCatching { URI(url.trim()) }.getOrNull() ?: return null
            // Links without a host return null. Only hosts are compared, ignoring case, so the
            // scheme and port may differ.
            val host = u.host?.lowercase() ?: return null
            val expected = runCatching { URI(backendUrl).host?.lowercase() }.getOrNull() ?: return null
            if (host != expected) return null
            // Exactly two non-empty segments are accepted: "/c/ROW-AB12/" matches, but
            // "/c/ROW-AB12/x" does not.
            val seg = (u.path ?: "").split("/").filter { it.isNotEmpty() }
            if (seg.size != 2 || seg[1].isEmpty()) return null
            return when (seg[0].lowercase()) {
                "c" -> Club(seg[1])
                "join" -> Invite(seg[1])
                "cw" -> runCatching { UUID.fromString(seg[1]) }.getOrNull()?.let(::Workout)
                else -> null
            }
        }

        /**
         * A club code, pasted link, or link without scheme → parsed link.
         * A bare code must be a valid `ROW-XXXX` join code, else null.
         */
        fun typed(raw: String, backendUrl: String): ClubLink? {
            val t = raw.trim()
            if (t.isEmpty()) return null
            // Any slash means a link. Text without an http prefix gets https so that URI can find
            // a host.
            if (t.contains("/")) {
                val withScheme = if (t.lowercase().startsWith("http")) t else "https://$t"
                return parse(withScheme, backendUrl)
            }
            var code = t.uppercase()
            // Both "row-ab12" and "ab12" become "ROW-AB12".
            if (code.startsWith("ROW-")) code.removePrefix("ROW-").also { code = it }
            if (!Regex("^[A-Z0-9]{4,12}$").matches(code)) return null
            return Club("ROW-$code")
        }
    }
}
