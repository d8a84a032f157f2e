package app.zenmerex.android.persistence

import java.time.Instant
import java.util.UUID

/**
 * The small memory sync needs to reconcile, persisted in `defaults`
 * under keys extended by [suffix]:
 *
 * - **Template base versions**: an `updatedAt` stored per template id.
 * - **Session tombstones**: session ids deleted locally.
 * - **Template version decisions**: template ids awaiting a version
 *   decision.
 * - **Sign-in requests**: when `Account.signIn` was last requested.
 */
class SyncMemory(
    private val defaults: Defaults,
    private val suffix: () -> String
) {
    companion object {
        const val TEMPLATE_BASE = "sync.templateBase"
        const val TOMBSTONES = "sync.sessionTombstones"
        const val DECISIONS = "sync.templatesAwaitingVersionDecision"
        const val SIGN_IN_REQUESTED = "signIn.requestedAt"

        /** A request older than this is stale. */
        const val SIGN_IN_REQUEST_LIFETIME_SECONDS = 900L

        /** Instance backed by in-memory defaults with an empty key suffix. */
        fun inMemory(): SyncMemory = SyncMemory(InMemoryDefaults()) { "" }
    }

    /**
     * An unparsable stored value reads as null, the same as no base.
     */
    fun templateBase(id: UUID): Instant? =
        entries(TEMPLATE_BASE)[key(id)]?.let { raw -> runCatching { Instant.parse(raw) }.getOrNull() }

    fun setTemplateBase(id: UUID, at: Instant) {
        val current = entries(TEMPLATE_BASE).toMutableMap()
        current[key(id)] = at.toString()
        writeEntries(TEMPLATE_BASE, current)
    }

    val tombstones: Set<UUID> get() = ids(TOMBSTONES)
    fun isTombstoned(id: UUID): Boolean = id in tombstones
    fun tombstone(id: UUID) = writeIds(TOMBSTONES, ids(TOMBSTONES) + id)

    /** Templates awaiting a version decision. */
    val awaitingDecision: Set<UUID> get() = ids(DECISIONS)
    fun markNeedsDecision(id: UUID) = writeIds(DECISIONS, ids(DECISIONS) + id)
    fun clearDecision(id: UUID) {
        val current = ids(DECISIONS)
        // Absent ids cause no write.
        if (id in current) writeIds(DECISIONS, current - id)
    }

    /** Record the moment `Account.signIn` was requested. */
    fun noteSignInRequest(at: Instant) {
        defaults.setString("$SIGN_IN_REQUESTED${suffix()}", at.toString())
    }

    /** Whether a request noted within the last
     * [SIGN_IN_REQUEST_LIFETIME_SECONDS] is outstanding. */
    fun hasRecentSignInRequest(now: Instant): Boolean {
        val raw = defaults.string("$SIGN_IN_REQUESTED${suffix()}") ?: return false
        val requestedAt = runCatching { Instant.parse(raw) }.getOrNull() ?: return false
        val age = now.epochSecond - requestedAt.epochSecond
        // Age is counted in whole seconds and must be 0 to 900. A request noted at 10:00:00 is
        // still recent at 10:15:00 (age 900) but not at 10:15:01, and a timestamp later than now
        // does not count.
        return age in 0..SIGN_IN_REQUEST_LIFETIME_SECONDS
    }

    /** Drop the pending request. */
    fun clearSignInRequest() = defaults.remove("$SIGN_IN_REQUESTED${suffix()}")

    /**
     * Both lookups and writes go through this uppercase form, so stored ids and template-base keys
     * must always be built here to match.
     */
    private fun key(id: UUID) = id.toString().uppercase()

    private fun entries(name: String): Map<String, String> =
        (defaults.stringList("$name${suffix()}") ?: emptyList()).mapNotNull { line ->
            val i = line.indexOf('=')
            // This splits at the first '='. Lines with no '=' or an empty key are dropped.
            if (i <= 0) null else line.substring(0, i) to line.substring(i + 1)
        }.toMap()

    private fun writeEntries(name: String, all: Map<String, String>) {
        // Keys are sorted so the same map always yields the same stored list.
        defaults.setStringList(
            "$name${suffix()}",
            all.entries.sortedBy { it.key }.map { (k, v) -> "$k=$v" }
        )
    }

    /**
     * Entries that are not valid UUIDs are skipped silently.
     */
    private fun ids(name: String): Set<UUID> =
        (defaults.stringList("$name${suffix()}") ?: emptyList()).mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }.toSet()

    private fun writeIds(name: String, all: Set<UUID>) {
        defaults.setStringList("$name${suffix()}", all.map { key(it) }.sorted())
    }
}
