package app.zenmerex.android.domain

import java.net.URI
import java.util.Locale

/**
 * Classifies pasted shared-workout URLs against the active realm.
 */
object SharedWorkoutLink {
    data class Realm(
        val label: String,
        val backendUrl: String,
    )

    /**
     * A malformed URL gives null instead of throwing. Hosts are lowercased so the comparison
     * ignores case.
     */
    private fun hostOf(url: String): String? =
        runCatching { URI(url.trim()).host?.lowercase(Locale.ROOT) }.getOrNull()

    private fun sharedCode(url: String): String? {
        val path = runCatching { URI(url.trim()).path }.getOrNull() ?: return null
        val parts = path.split("/").filter { it.isNotEmpty() }
        // The path must be exactly /w/<code>. Empty segments are dropped, so "/w/abc/" still gives
        // "abc".
        return if (parts.size == 2 && parts[0] == "w" && parts[1].isNotEmpty()) parts[1] else null
    }

    /** The strip: only a link on the active host counts as a shared paste. */
    fun code(url: String, backendUrl: String): String? {
        // Null when either side has no host, so a link without a host never matches.
        if (hostOf(url) != hostOf(backendUrl) ?: return null) return null
        return sharedCode(url)
    }

    /**
     * Which realm a share-link url belongs to, when that isn't the active
     * one. Null: not a share link, or no realm other than [active] has its host.
     */
    fun elsewhere(url: String, active: Realm, realms: List<Realm>): Realm? {
        val host = hostOf(url) ?: return null
        if (sharedCode(url) == null) return null
        // The active realm is excluded. If several realms share a host, the first one in the list
        // wins.
        return realms.firstOrNull { it != active && hostOf(it.backendUrl) == host }
    }

    fun elsewhereMessage(realm: Realm): String =
        "This link belongs to ${realm.label}. Switch to ${realm.label} in Settings, then open it again."
}
