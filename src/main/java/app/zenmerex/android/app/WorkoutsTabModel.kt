package app.zenmerex.android.app

import app.zenmerex.android.domain.BenchmarkWorkouts
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.PlanlessWorkout
import app.zenmerex.android.domain.TemplateStanding
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.persistence.SessionRepository
import app.zenmerex.android.persistence.TemplateRepository
import app.zenmerex.android.sync.RemoteSessionSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncCredentials
import app.zenmerex.android.sync.deadline
import app.zenmerex.android.ui.library.WorkoutListRow
import app.zenmerex.android.ui.library.WorkoutListState
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the Workouts tab.
 *
 * Rows are rebuilt from the loaded sources, the user's own templates and
 * the [TemplateStanding] map: local sessions, merged with the cached
 * account sessions when signed in.
 */
class WorkoutsTabModel(
    private val templates: TemplateRepository,
    private val sessions: SessionRepository,
    private val client: SyncClient,
    private val credentials: SyncCredentials,
    private val scope: CoroutineScope,
    private val cachedRemote: (accountId: Int?) -> List<RemoteSessionSummary>? = { null },
    private val cacheRemote: (accountId: Int?, summaries: List<RemoteSessionSummary>) -> Unit =
        { _, _ -> },
    /** The ErgType the benchmark section is built for. */
    private val benchmarkErg: () -> ErgType = { ErgType.Rower },
) {
    // Stays NotLooked until the first reload finishes.
    private val _state = MutableStateFlow<WorkoutListState>(WorkoutListState.NotLooked)
    val state: StateFlow<WorkoutListState> = _state.asStateFlow()

    /** The most recently loaded sources. */
    var sources: WorkoutSources = WorkoutSources.empty
        private set

    private val _isLoadingSources = MutableStateFlow(false)
    val isLoadingSources: StateFlow<Boolean> = _isLoadingSources.asStateFlow()

    /** Reloads rows, then refreshes cached account sessions and sources and reloads again. */
    fun refresh(): Job = scope.launch {
        // Rows are published from the current sources before any network work, so the tab never
        // waits on the fetches below.
        reload()
        // Set only after the first reload, so this flag covers just the network part of the
        // refresh.
        _isLoadingSources.value = true
        try {
            if (credentials.isSignedIn) {
                // Update the cached account sessions so standings are current.
                runCatching { client.fetchSessions() }.getOrNull()?.let { remote ->
                    cacheRemote(credentials.accountId, remote)
                    // Runs only when the fetch succeeds; a failed fetch leaves the old cache and
                    // standings untouched.
                    reload()
                }
            }
            // Sources are replaced only here, and the new sources reach the rows only through the
            // reload that follows.
            sources = WorkoutSources.load(client, credentials.isSignedIn)
            reload()
        } finally {
            // Cleared in finally, so an exception or cancellation during the fetches cannot leave
            // the flag stuck at true.
            _isLoadingSources.value = false
        }
    }

    /** Rebuilds rows from the already-loaded sources and current standings. */
    suspend fun reload() {
        // On-device standings, merged with the cached account sessions when signed in.
        val localStandings = runCatching { sessions.standingByTemplate() }.getOrDefault(emptyMap())
        // Cached account sessions count only while signed in. Attempts whose workoutId is not a
        // valid UUID are dropped.
        val standings = if (credentials.isSignedIn) {
            TemplateStanding.merged(
                localStandings,
                (cachedRemote(credentials.accountId) ?: emptyList()).map { s ->
                    TemplateStanding.AccountSession(
                        s.startedAt,
                        s.timezone,
                        s.ergType?.raw,
                        s.attempts.orEmpty().mapNotNull { attempt ->
                            runCatching { UUID.fromString(attempt.workoutId) }.getOrNull()
                                ?.let { it to attempt.score }
                        },
                    )
                },
            )
        } else {
            localStandings
        }
        // Templates whose standing has no lastUsed are left out, so a lookup for them gives null
        // rather than a placeholder.
        val lastUsed = standings.mapNotNull { (id, standing) -> standing.lastUsed?.let { id to it } }.toMap()
        val zones = standings.mapNotNull { (id, standing) -> standing.lastUsedZone?.let { id to it } }.toMap()

        // A fetch failure keeps the rows on screen with a failure message.
        val mineResult = runCatching { templates.fetchAll() }
        val rows = build(
            sources,
            mine = mineResult.getOrDefault(emptyList()),
            lastUsed = lastUsed,
            lastUsedZones = zones,
            benchmarkErg = benchmarkErg(),
        ).map { row ->
            // Standings key by template id; benchmarks fall back to their legacy id.
            val standing = standings[row.id]
                ?: BenchmarkWorkouts.test(row.id)
                    ?.let { standings[BenchmarkWorkouts.legacyID(it)] }
            // The standing is looked up under the row's own id first. A benchmark row falls back
            // to its legacy id only when its own id has no standing.
            if (standing != null) row.copy(standing = standing) else row
        }
        // On a fetch failure the rows are still built, with an empty list of the user's workouts,
        // and sent along with the message.
        _state.value = mineResult.fold(
            onSuccess = { WorkoutListState.Loaded(rows) },
            onFailure = { WorkoutListState.Failed(rows, "Failed to load workouts: ${it.message}") },
        )
    }

    /** A new, unsaved workout for the current benchmark ErgType. */
    fun newWorkout(now: Instant = Instant.now()) = newWorkout(benchmarkErg(), now)

    companion object {
        /** Id of the planless workout row. */
        val planlessID: UUID get() = PlanlessWorkout.identity

        /** Default title for a new workout. */
        const val NEW_WORKOUT_TITLE = "New Workout"

        /** A new empty workout for [erg], created and updated at [now]. */
        fun newWorkout(erg: ErgType, now: Instant) = WorkoutTemplate(
            id = UUID.randomUUID(),
            title = NEW_WORKOUT_TITLE,
            blocks = emptyList(),
            createdAt = now,
            updatedAt = now,
            ergType = erg,
        )

        /**
         * Combines the open workouts, the catalogue, the benchmarks, the
         * planless row and the user's own workouts into ordered rows.
         */
        fun build(
            sources: WorkoutSources,
            mine: List<WorkoutTemplate>,
            lastUsed: Map<UUID, Instant>,
            lastUsedZones: Map<UUID, String> = emptyMap(),
            benchmarkErg: ErgType = ErgType.Rower,
        ): List<WorkoutListRow> {
            // Rows are appended in display order: open items, catalogue, benchmarks, the planless
            // row, then the user's own workouts.
            val rows = mutableListOf<WorkoutListRow>()

            for (item in sources.open) {
                // Keyed by workout id, so the card only gets this item's result.
                rows += WorkoutListRow(
                    item.workout.id,
                    item.workout.asTemplate(),
                    item.source,
                    item.brandColour,
                    null,
                    item.scheduleLines.takeIf { item.clubId != null || it.isNotEmpty() },
                    null,
                    lastUsed[item.workout.id],
                    item.workout.deadline,
                    item.workout.myResult?.done ?: false,
                    Instant.MIN,
                    lastUsedZones[item.workout.id],
                    false,
                    true,
                )
            }
            // Only the second list from partitionBenchmarks is shown here.
            for (item in WorkoutSources.partitionBenchmarks(sources.catalogue).second) {
                rows += WorkoutListRow(item.id, item.asTemplate(), "ZenmeRex", null, item.window,
                    null, null, lastUsed[item.id], null, false, Instant.MIN,
                    lastUsedZones[item.id], false)
            }
            for (template in BenchmarkWorkouts.all(benchmarkErg)) {
                val test = BenchmarkWorkouts.test(template.id)
                val legacy = test?.let { BenchmarkWorkouts.legacyID(it) }
                // Use the legacy id's stats unless this id has its own.
                val stats = template.id.takeIf { lastUsed[it] != null } ?: legacy ?: template.id
                rows += WorkoutListRow(
                    template.id,
                    template,
                    "ZenmeRex",
                    null,
                    null,
                    null,
                    null,
                    lastUsed[stats],
                    null,
                    false,
                    Instant.MIN,
                    lastUsedZones[stats],
                    false,
                )
            }
            // Added exactly once on every build, even when every source is empty.
            rows += WorkoutListRow(
                planlessID,
                PlanlessWorkout.placeholder,
                "ZenmeRex",
                null,
                null,
                null,
                null,
                lastUsed[planlessID],
                null,
                false,
                Instant.MIN,
                lastUsedZones[planlessID],
                false,
                false,
                true,
            )
            for (template in mine) {
                rows += WorkoutListRow(
                    template.id,
                    template,
                    "Custom",
                    null,
                    null,
                    null,
                    null,
                    lastUsed[template.id],
                    null,
                    false,
                    template.createdAt,
                    lastUsedZones[template.id],
                    true,
                )
            }
            return rows
        }
    }
}
