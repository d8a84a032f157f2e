/*
 * Builds the History tab's state by merging local session rows with the signed-in account's remote
 * session summaries and publishing the result through a StateFlow. refresh first shows the
 * per-account cache, then fetches from the server and, on success, reloads again. reload does the
 * merge, drops hidden ids and passes the list to publish, which attaches scoring metrics and
 * orders entries newest-first. The remote field is the state shared between refresh and reload.
 */
package app.zenmerex.android.app

import app.zenmerex.android.domain.SessionTitle
import app.zenmerex.android.domain.WorkoutScoring
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.persistence.SessionRepository
import app.zenmerex.android.persistence.TemplateRepository
import app.zenmerex.android.sync.RemoteSessionSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncCredentials
import app.zenmerex.android.ui.history.HistoryEntry
import app.zenmerex.android.ui.history.HistoryState

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the History tab: local sessions plus remote-only sessions merged in by id.
 * Remote fetch is best-effort: signed-out keeps local-only, a fetch failure keeps
 * the current entries and reports the error.
 */
class HistoryTabModel(
    private val sessions: SessionRepository,
    private val templates: TemplateRepository,
    private val client: SyncClient,
    private val credentials: SyncCredentials,
    private val scope: CoroutineScope,
    // Per-account cached remote list.
    private val cachedRemote: (accountId: Int?) -> List<RemoteSessionSummary>? = { null },
    private val cacheRemote: (accountId: Int?, items: List<RemoteSessionSummary>) -> Unit = { _, _ -> },
    // Session ids to leave out of the list.
    private val hidden: () -> Set<UUID> = { emptySet() },
) {
    // Stays Loading until the first reload finishes; Failed states still carry entries, so the
    // list stays visible.
    private val current = MutableStateFlow<HistoryState>(HistoryState.Loading)
    val state: StateFlow<HistoryState> = current.asStateFlow()

    // Set only while signed in, from the cache or a fetch, and never cleared; reload ignores it
    // when signed out.
    private var remote: List<RemoteSessionSummary> = emptyList()

    /** Paint the remote cache at once, reload local, then reconcile with the server. */
    fun refresh(): Job = scope.launch {
        // Captured before the suspending fetch, so the result is cached under the account that was
        // current when refresh started.
        val account = credentials.accountId
        // A missing cache becomes an empty list; when signed out, the previous list is kept but
        // not shown.
        if (credentials.isSignedIn) remote = cachedRemote(account).orEmpty()
        reload()

        if (!credentials.isSignedIn) return@launch
        runCatching { client.fetchSessions() }
            .onSuccess {
                // The fetched list replaces the cached one, so the second reload shows server
                // data.
                remote = it
                cacheRemote(account, it)
                reload()
            }
            .onFailure {
                // Keeps the entries from the cache-based reload instead of clearing the list.
                current.value = HistoryState.Failed("Failed to load sessions: ${it.message}", current.value.entries)
            }
    }

    suspend fun reload() {
        // A local failure is kept as a Result rather than thrown, so remote entries still show
        // under a Failed state.
        val local = runCatching { sessions.fetchRowItems() }
        // A template failure quietly gives an empty library, so no entry gets a template metric.
        val library = runCatching { templates.fetchAll() }.getOrDefault(emptyList())
        val gone = hidden()

        val localEntries = local.getOrDefault(emptyList()).filter { it.id !in gone }.map(Companion::entry)
        // Remote-only sessions merge in by id; signed out shows none of them.
        val localIds = localEntries.map { it.id }.toSet()
        // Local rows win on duplicate ids: with local {A} and remote {A, B}, only B is added from
        // the remote list.
        val remoteEntries =
            if (!credentials.isSignedIn) emptyList()
            else remote.filter { it.id !in localIds && it.id !in gone }.map(Companion::entry)

        val entries = publish(localEntries + remoteEntries, library)
        current.value =
            local.fold(
                onSuccess = { HistoryState.Loaded(entries) },
                onFailure = { HistoryState.Failed("Failed to load sessions: ${it.message}", entries) },
            )
    }

    companion object {
        /**
         * Without a stored elapsed time, it falls back to end minus start: 10:00:00 to 10:30:00
         * gives 1,800,000 ms / 1000.0 = 1800.0, and a missing end gives 0.0. Completion is the
         * lowest value over the scoring runs, workoutSeconds the shortest positive time and
         * workoutMeters the longest positive distance. Each is null when no run qualifies.
         */
        fun entry(row: SessionRepository.SessionRow): HistoryEntry =
            HistoryEntry(
                id = row.id,
                title = SessionTitle.parts(row.runs, row.title).name,
                startedAt = row.startedAt,
                elapsedSeconds = row.summary.elapsedSeconds
                    ?: ((row.endedAt ?: row.startedAt).toEpochMilli() - row.startedAt.toEpochMilli()) / 1000.0,
                distanceMeters = row.summary.totalMeters?.toDouble() ?: 0.0,
                avgHR = row.summary.avgHR,
                avgWatts = row.summary.avgPowerWatts,
                isLocal = true,
                runs = row.runs,
                completion = HistoryEntry.scoringRuns(row.runs).minOfOrNull { it.completion },
                // Best smart average over the scoring runs; null with no scored run.
                workoutScore = HistoryEntry.scoringRuns(row.runs).mapNotNull { it.smartAvgWatt }.maxOrNull(),
                workoutSeconds = HistoryEntry.scoringRuns(row.runs).mapNotNull { it.workSeconds }.filter { it > 0 }.minOrNull(),
                workoutMeters =
                    HistoryEntry.scoringRuns(row.runs)
                        .mapNotNull { it.workMeters }
                        .filter { it > 0 }
                        .maxOrNull(),
                ergType = row.ergType,
                timeZoneIdentifier = row.timeZoneIdentifier,
            )

        /**
         * Remote entries have no runs and no completion, use "Free" when there is no template
         * title, and treat a missing PB flag as false.
         */
        fun entry(summary: RemoteSessionSummary): HistoryEntry =
            HistoryEntry(
                id = summary.id,
                title = SessionTitle.parts(emptyList(), summary.templateTitle ?: "Free").name,
                startedAt = summary.startedAt,
                elapsedSeconds = summary.elapsedSeconds,
                distanceMeters = summary.distanceMeters,
                avgHR = summary.avgHrBpm,
                avgWatts = summary.avgPowerWatts,
                isLocal = false,
                runs = emptyList(),
                completion = null,
                isPB = summary.isPb ?: false,
                // Best attempt score over the session.
                workoutScore = summary.attempts?.mapNotNull { it.score }?.maxOrNull(),
                ergType = summary.ergType,
                timeZoneIdentifier = summary.timezone,
            )

        /** Apply each entry's template scoring metric, then sort newest-first. */
        fun publish(entries: List<HistoryEntry>, library: List<WorkoutTemplate>): List<HistoryEntry> =
            entries
                .map { entry ->
                    val template = entry.templateID?.let { id -> library.firstOrNull { it.id == id } }
                    when {
                        // A templateID that matches no library template falls through to the later
                        // cases. sortedByDescending is stable, so entries with equal start times
                        // keep their order, with local entries ahead of remote ones.
                        template != null ->
                            entry.copy(scoringMetric = WorkoutScoring.metric(template))
                        // Local sessions without runs score by distance.
                        entry.isLocal && entry.runs.isEmpty() -> entry.copy(scoringMetric = WorkoutScoring.Metric.Distance)
                        else -> entry
                    }
                }
                .sortedByDescending { it.startedAt }
    }
}
