package app.zenmerex.android.sync

import app.zenmerex.android.domain.WorkoutTemplate
import java.time.Instant
import java.util.UUID

/**
 * Pure "what still needs backfilling" decision for the first-sign-in path. It only selects ids to
 * push and never deletes anything.
 */
object SignInBackfillPlan {

    data class Plan(val templates: Set<UUID>, val sessions: List<UUID>)

    /**
     * A null remoteTemplates or onServer selects every local template, or every session not in
     * deleted.
     */
    fun plan(
        localTemplates: List<WorkoutTemplate>,
        remoteTemplates: Map<UUID, Instant>?,
        localSessionIds: List<UUID>,
        onServer: Set<UUID>?,
        deleted: Set<UUID> = emptySet(),
    ): Plan {
        // Backfill a template when the server doesn't already have it, or only has an older copy
        // (the local `updatedAt` is strictly newer).
        val templates = localTemplates.filter { t ->
            val serverAt = remoteTemplates?.get(t.id)
            // Equal timestamps count as already synced, so that template is skipped.
            serverAt == null || t.updatedAt.isAfter(serverAt)
        }
        // Push a session that isn't on the server yet; `deleted` excludes sessions that were deleted
        // so they are not pushed again.
        val sessions = localSessionIds.filter { it !in deleted && (onServer == null || it !in onServer) }
        /**
         * Duplicate template ids collapse into the set. Sessions keep their local order and any
         * duplicates.
         */
        return Plan(templates.map { it.id }.toSet(), sessions)
    }
}
