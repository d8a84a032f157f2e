package app.zenmerex.android.domain

import java.time.Instant
import java.util.UUID

/**
 * This device's standing/score memory for one authored template, for the standing board.
 *
 * What this device doesn't know fills in from the account's measured session history via [merged].
 */
data class TemplateStanding(
    val lastUsed: Instant? = null,
    val lastUsedZone: String? = null,
    val lastScore: Int? = null,
    val bestScore: Int? = null,
) {
    companion object {
        /**
         * Layer the account's measured session history over this device's local standings. Sessions
         * are walked newest first: a session newer than the standing's last use replaces it and
         * remembers its erg; an older session on the same (or an unknown) erg fills a missing last
         * score and raises the best; for templates with no remembered erg an older session only
         * raises the best.
         */
        fun merged(
            local: Map<UUID, TemplateStanding>,
            account: List<AccountSession>,
        ): Map<UUID, TemplateStanding> {
            // Templates absent from the account pass through untouched. A template seen only in
            // the account gets a fresh standing.
            val out = local.toMutableMap()
            // The erg behind each "last run" taken from the account, so later (older) rows can be
            // matched against it. A null erg is treated as matching any erg.
            val lastErg = mutableMapOf<UUID, String?>()
            // Newest first matters because the first row per template that beats its last use sets
            // lastErg, and every later row is judged against it.
            for (session in account.sortedByDescending { it.startedAt }) { // newest first
                for ((templateId, score) in session.attempts) {
                    var current = out[templateId] ?: TemplateStanding()
                    // Instant.MIN lets any session beat a missing last use. A session at exactly
                    // the stored stamp does not replace it.
                    if (session.startedAt > (current.lastUsed ?: Instant.MIN)) {
                        // Best restarts from this session's score (null if unscored). Older rows
                        // after it can only raise it.
                        current = current.copy(
                            lastUsed = session.startedAt,
                            lastUsedZone = session.timezone,
                            lastScore = score,
                            bestScore = score,
                        )
                        // A null erg is still recorded, so the key's presence, not its value,
                        // marks that the account supplied the last run.
                        lastErg[templateId] = session.erg
                    } else if (templateId in lastErg &&
                        (lastErg[templateId] == session.erg || lastErg[templateId] == null) &&
                        score != null
                    ) {
                        // Older run on the same erg (or behind a null erg): fills a missing last score
                        // and raises the best.
                        current = current.copy(
                            lastScore = current.lastScore ?: score,
                            bestScore = maxOf(current.bestScore ?: score, score),
                        )
                    } else if (templateId !in lastErg && score != null) {
                        // Older than the local standing: raises the best only, never the last-used stamp.
                        current = current.copy(bestScore = maxOf(current.bestScore ?: score, score))
                    }
                    // Example: an erg A run scoring 80, then an older erg B run at 95, then an
                    // older erg A run at 90 give last 80 and best 90. The B run is ignored.
                    out[templateId] = current
                }
            }
            return out
        }
    }

    /** One account session: its start instant, zone, erg (may be null), and per-template (id, score) attempts. */
    data class AccountSession(
        val startedAt: Instant,
        val timezone: String?,
        val erg: String?,
        val attempts: List<Pair<UUID, Int?>>,
    )
}
