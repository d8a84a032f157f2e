package app.zenmerex.android.persistence

import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.domain.DomainJson
import app.zenmerex.android.domain.EndSummary
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.PlanlessWorkout
import app.zenmerex.android.domain.Recording
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.SessionEventRecord
import app.zenmerex.android.domain.SessionTitle
import app.zenmerex.android.domain.TemplateStanding

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlin.math.max

/**
 * Saves and loads sessions, and turns them into [SessionRow]s for the Erg page.
 */
class SessionRepository(stack: RoomStack, private val account: () -> Int?) {
    private val dao = stack.database.sessions()
    private val eventsCodec = ListSerializer(SessionEventRecord.serializer())
    private val recordingCodec = Recording.serializer()
    private val runsCodec = ListSerializer(PerformedRun.serializer())
    private val summaryCodec = EndSummary.serializer()

    /** Upsert a finished session. Owner, erg type and time zone are stamped on the first save only;
     *  a resave keeps them. On a resave, a null [effortRatio]/[logbookTarget] keeps the stored value. */
    suspend fun save(
        session: Session,
        templateId: java.util.UUID? = null,
        templateTitleSnapshot: String? = null,
        performedRuns: List<app.zenmerex.android.domain.PerformedRun> = emptyList(),
        effortRatio: Double? = null,
        logbookTarget: String? = null,
    ) {
        val recordingJSON = DomainJson.json.encodeToString(recordingCodec, session.recording)
        // Runs are scored against this session before storing. No runs stores null rather than an
        // empty JSON list.
        val runsJSON = app.zenmerex.android.domain.PerformedRun
            .scored(performedRuns, session)
            .takeIf { it.isNotEmpty() }
            ?.let { DomainJson.json.encodeToString(runsCodec, it) }
        val summary = app.zenmerex.android.domain.EndSummary.of(session)
        val existing = dao.byId(session.id)
        // Keep a stored calorie total when the fresh summary has none, so a resave doesn't wipe it.
        val merged = if (summary.totalCalories == null && existing != null) {
            val prev = existing.endSummaryJSON?.let { json ->
                runCatching { DomainJson.json.decodeFromString(summaryCodec, json) }.getOrNull()
            }
            if (prev?.totalCalories != null) summary.copy(totalCalories = prev.totalCalories) else summary
        } else summary
        val summaryJSON = DomainJson.json.encodeToString(summaryCodec, merged)

        // Whether the row exists decides between a full insert and a field-preserving copy, so the
        // owner is never reassigned by a resave.
        if (existing == null) {
            // The session's own erg type wins; the stream-detected one is the fallback.
            val ergTypeRaw = (session.ergType ?: session.ergTypeFromStream)?.raw
            // Without a zone on the session, the device's current zone is stored.
            val tzId = session.timeZoneIdentifier ?: ZoneId.systemDefault().id
            dao.upsert(
                StoredSession(
                    id = session.id,
                    templateId = templateId,
                    templateTitleSnapshot = templateTitleSnapshot,
                    startedAt = session.startedAt,
                    endedAt = session.endedAt,
                    eventsJSON = "", // legacy column; `recordingJSON` holds the stream
                    recordingJSON = recordingJSON,
                    "", // written empty on insert
                    endSummaryJSON = summaryJSON,
                    performedRunsJSON = runsJSON,
                    ownerAccountId = account(),
                    ergTypeRaw = ergTypeRaw,
                    timeZoneIdentifier = tzId,
                    effortRatio = effortRatio,
                    logbookTarget = logbookTarget,
                ),
            )
        } else {
            // Resave: update end time, recording, summary and runs; every other stored field,
            // including owner, erg type and time zone, is kept.
            dao.upsert(
                existing.copy(
                    endedAt = session.endedAt,
                    eventsJSON = "", // legacy column; see the insert branch
                    recordingJSON = recordingJSON,
                    endSummaryJSON = summaryJSON,
                    performedRunsJSON = runsJSON,
                    effortRatio = effortRatio ?: existing.effortRatio,
                    logbookTarget = logbookTarget ?: existing.logbookTarget,
                ),
            )
        }
    }

    /** Set or clear the club note and counted flag on one session, leaving every other stored
     *  field intact. Does nothing if the session isn't stored. */
    suspend fun setClubNote(id: java.util.UUID, note: String?, counted: Boolean?) {
        // A null `note` or `counted` clears that field rather than keeping it.
        dao.byId(id)?.let { dao.upsert(it.copy(clubNote = note, clubCounted = counted)) }
    }

    suspend fun delete(id: UUID) {
        dao.deleteById(id)
    }

    /** Thrown by [eraseAllHeartRate] when stored rows couldn't be decoded, so their heart rate
     *  couldn't be removed. Carries how many such rows there were. */
    class EraseIncomplete(val unreadableRows: Int) : Exception(
        "Consent is withdrawn, but $unreadableRows stored session" +
            (if (unreadableRows == 1) "" else "s") +
            " could not be re-read to delete heart rate. Try again, or delete " +
            (if (unreadableRows == 1) "that session" else "those sessions") + ".",
    )

    /** Strip heart rate from every visible stored session's recording, and average/maximum heart
     *  rate from its end summary, on consent withdrawal.
     *
     *  Rows whose stored recording or summary can't be decoded are counted; after the readable
     *  rows are written back, [EraseIncomplete] is thrown if any were found. */
    @Throws(EraseIncomplete::class)
    suspend fun eraseAllHeartRate() {
        val bound = account()
        /**
         * Rows not visible to the current account are neither stripped nor counted.
         */
        val all = dao.all().filter { LocalOwner.isVisible(it.ownerAccountId, bound) }
        var unreadable = 0
        val stripped = all.map { row ->
            var rowFailed = false
            var updated = row
            recordingOf(row)?.let { recording ->
                updated = updated.copy(
                    recordingJSON = DomainJson.json.encodeToString(
                        recordingCodec,
                        recording.strippedOfHeartRate(),
                    ),
                    // The legacy events column is cleared too.
                    eventsJSON = "",
                )
            } ?: run {
                // Only a row that has stored data but won't decode counts as a failure.
                if (row.eventsJSON.isNotEmpty() || row.recordingJSON != null) rowFailed = true
            }
            val summary = row.endSummaryJSON?.let { json ->
                runCatching { DomainJson.json.decodeFromString(summaryCodec, json) }.getOrNull()
            }
            if (summary != null) {
                updated = updated.copy(
                    endSummaryJSON = DomainJson.json.encodeToString(
                        summaryCodec,
                        summary.copy(avgHR = null, maxHR = null),
                    ),
                )
            } else if (row.endSummaryJSON != null) {
                rowFailed = true
            }
            if (rowFailed) unreadable++
            updated
        }.toList()
        /**
         * The readable parts are written before the throw, so a partial failure still removes
         * whatever heart rate could be decoded. A row counted as unreadable is still written with
         * any part that did decode stripped.
         */
        dao.upsertAll(stripped)
        if (unreadable > 0) throw EraseIncomplete(unreadable)
    }

    /**
     * Stored sessions visible to the current account as rows for the Erg page, at most [limit].
     *
     * Rows with a missing or incomplete summary, runs that still need scoring, no erg type, or
     * only a legacy events stream are repaired and written back.
     */
    suspend fun fetchRowItems(limit: Int? = null): List<SessionRow> {
        val bound = account()
        // Only rows visible to the current account (see LocalOwner.isVisible).
        val all = dao.all()
            .filter { LocalOwner.isVisible(it.ownerAccountId, bound) }
            .let { if (limit != null) it.take(limit) else it }
        val repairs = mutableListOf<StoredSession>()
        val rows = all.map { stored ->
            var updated = stored
            // Unreadable runs JSON decodes to an empty list, so such a row is neither rescored nor
            // given a run-based title.
            var runs = decodeRuns(stored)
            var summary = stored.endSummaryJSON?.let {
                runCatching { DomainJson.json.decodeFromString(summaryCodec, it) }.getOrNull()
            }
            // Rebuild a missing or unreadable summary, or one without `totalMeters`, from the
            // decoded session.
            if (summary?.totalMeters == null) decodeSession(stored)?.let {
                val relabelled = EndSummary.of(it)
                summary = relabelled
                updated = updated.copy(
                    endSummaryJSON = DomainJson.json.encodeToString(summaryCodec, relabelled),
                )
            }
            // Rescore runs that still need scoring; they're written back only if they changed.
            if (runs.isNotEmpty() && runs.any { it.needsScoring }) {
                decodeSession(stored)?.let { session ->
                    val rescored = app.zenmerex.android.domain.PerformedRun.scored(runs, session)
                    if (rescored != runs) {
                        runs = rescored
                        updated = updated.copy(
                            performedRunsJSON = DomainJson.json.encodeToString(runsCodec, rescored),
                        )
                    }
                }
            }
            // Backfill a missing erg-type column from the decoded session; a row whose type can't
            // be resolved stays null.
            if (updated.ergTypeRaw == null) decodeSession(stored)?.resolvedErgType?.let {
                updated = updated.copy(ergTypeRaw = it.raw)
            }
            // Fold a legacy events-only row into `recordingJSON`.
            if (updated.recordingJSON == null && stored.eventsJSON.isNotEmpty()) {
                recordingOf(stored)?.let { reduced ->
                    updated = updated.copy(
                        recordingJSON = DomainJson.json.encodeToString(recordingCodec, reduced),
                        eventsJSON = "",
                    )
                }
            }
            // Data-class equality, so only rows where some repair changed a field are written
            // back.
            if (updated != stored) repairs += updated
            // Identity and times come from the stored row, while erg type and zone come from the
            // repaired copy, so a backfilled type shows immediately.
            SessionRow(
                id = stored.id,
                startedAt = stored.startedAt,
                endedAt = stored.endedAt,
                title = app.zenmerex.android.domain.SessionTitle.derive(runs, stored.templateTitleSnapshot),
                runs = runs,
                summary = summary ?: EndSummary(),
                // A missing or unknown raw value gives null.
                ergType = ErgType.fromRaw(updated.ergTypeRaw),
                timeZoneIdentifier = updated.timeZoneIdentifier,
            )
        }
        // Written only when some row changed, so a pass with nothing to repair leaves the table
        // untouched.
        if (repairs.isNotEmpty()) dao.upsertAll(repairs)
        return rows
    }

    /** Rows for the Erg page, re-read whenever the stored sessions change. */
    fun rowItems(limit: Int? = null): Flow<List<SessionRow>> =
        dao.observeAll().map { fetchRowItems(limit) }

    /** When each template was last run. */
    suspend fun lastUsedByTemplate(): Map<UUID, Instant> =
        lastSessionByTemplate().mapValues { it.value.startedAt }

    /** The stored time zone of each template's last run, where one is stored. */
    suspend fun lastUsedZoneByTemplate(): Map<UUID, String> =
        lastSessionByTemplate()
            .mapNotNull { (id, row) -> row.timeZoneIdentifier?.let { id to it } }
            .toMap()

    /** Per template: when and in which zone it was last run, its latest and its best score. */
    suspend fun standingByTemplate(): Map<UUID, TemplateStanding> {
        val bound = account()
        val out = LinkedHashMap<UUID, TemplateStanding>()
        // Newest first, so the first score seen for a template is its latest.
        val rows = dao.all()
            .filter { LocalOwner.isVisible(it.ownerAccountId, bound) }
            .sortedByDescending { it.startedAt }
        for (row in rows) {
            val runs = decodeRuns(row)
            // A set, so a session with several runs of one template updates that template's
            // standing only once.
            val ids = runs.map { it.templateId }.toMutableSet()
            val scores = LinkedHashMap<UUID, Int>()
            for (run in runs) {
                val score = run.smartAvgWatt ?: continue
                // Within one row, the best of its runs per template is kept. Several runs of the
                // same template in one session therefore give a single score.
                scores[run.templateId] = max(scores[run.templateId] ?: score, score)
                if (PlanlessWorkout.isARoll(run.title)) {
                    // A run whose title counts as a roll also scores under the planless identity,
                    // alongside its own template id.
                    scores[PlanlessWorkout.identity] = max(scores[PlanlessWorkout.identity] ?: score, score)
                }
            }
            if (runs.any { PlanlessWorkout.isARoll(it.title) }) ids += PlanlessWorkout.identity
            // Fallback order for which templates a row counts toward: template ids from its runs
            // (plus the planless identity for rolls), else the row's own `templateId`, else the
            // planless identity if the title snapshot is a roll.
            if (ids.isEmpty()) row.templateId?.let { ids += it }
            if (ids.isEmpty() && row.templateTitleSnapshot?.let { PlanlessWorkout.isARoll(it) } == true) {
                ids += PlanlessWorkout.identity
            }
            for (id in ids) {
                var standing = out[id] ?: TemplateStanding()
                // `Instant.MIN` makes the first row seen for an id always set last-used. Because
                // rows are sorted, later rows never replace it.
                if ((standing.lastUsed ?: Instant.MIN) < row.startedAt) {
                    // last-used time and the zone it was run in
                    standing = standing.copy(row.startedAt, row.timeZoneIdentifier)
                }
                // Rows arrive newest first, so `lastScore` is set once, from the newest row with a
                // score for this id. Later rows can only raise `bestScore`. With rows R2 (A: 200,
                // 180) then R1 (A: 220), `lastScore` stays 200 and `bestScore` becomes 220.
                scores[id]?.let { score ->
                    standing = standing.copy(
                        lastScore = standing.lastScore ?: score,
                        bestScore = max(standing.bestScore ?: score, score),
                    )
                }
                out[id] = standing
            }
        }
        return out
    }

    /** The latest visible stored session per template id. */
    private suspend fun lastSessionByTemplate(): Map<UUID, StoredSession> {
        val bound = account()
        val out = LinkedHashMap<UUID, StoredSession>()
        val rows = dao.all().filter { LocalOwner.isVisible(it.ownerAccountId, bound) }
        for (row in rows) {
            val runs = decodeRuns(row)
            var ids = runs.map { it.templateId }.toSet()
            if (runs.any { PlanlessWorkout.isARoll(it.title) }) ids = ids + PlanlessWorkout.identity
            if (ids.isEmpty()) row.templateId?.let { ids = setOf(it) }
            if (ids.isEmpty()) {
                row.templateTitleSnapshot
                    ?.takeIf { PlanlessWorkout.isARoll(it) }
                    ?.let { ids = setOf(PlanlessWorkout.identity) }
            }
            for (id in ids) {
                val seen = out[id]
                // Ties keep the row seen first, so two sessions with the same start resolve in the
                // order `dao.all()` returns them.
                if (seen != null && seen.startedAt >= row.startedAt) continue
                out[id] = row
            }
        }
        return out
    }

    /** The stored session with [id], or null if it's missing, not visible to the current account,
     *  or unreadable. */
    suspend fun fetch(id: UUID): Session? {
        val row = dao.byId(id) ?: return null
        // Visibility is checked after the lookup, so a row owned by another account reads as
        // missing.
        if (!LocalOwner.isVisible(row.ownerAccountId, account())) return null
        return decodeSession(row)
    }

    /** Every readable visible session with its template details, for the upload backfill. */
    suspend fun fetchAllForUpload(): List<BackfillSession> {
        val bound = account()
        return dao.all()
            .filter { LocalOwner.isVisible(it.ownerAccountId, bound) }
            .mapNotNull { row ->
                val session = decodeSession(row)
                if (session == null) {
                    // An unreadable session is logged and left out, so it never reaches the
                    // backfill.
                    PM5Log.add("[SessionRepository] skipping unreadable session ${row.id} in the upload backfill")
                    null
                } else {
                    BackfillSession(
                        session,
                        row.templateId,
                        row.templateTitleSnapshot,
                        decodeRuns(row),
                        row.effortRatio,
                        row.logbookTarget,
                    )
                }
            }
    }

    /**
     * Not filtered by owner: rows of any account count.
     */
    suspend fun hasSession(id: UUID): Boolean = dao.byId(id) != null

    suspend fun allLocalSessionIds(): List<UUID> = dao.allIds()

    /** Stamp [mine] with [account] and [foreign] with owner -1, writing only rows that change. */
    suspend fun applyReconcile(account: Int, mine: Set<UUID>, foreign: Set<UUID>) {
        // An id in both `mine` and `foreign` is stamped with `account`, because the `when` checks
        // `mine` first. Rows in neither set are left alone. The `account` parameter shadows the
        // repository's account provider here.
        val changed = dao.all().mapNotNull { row ->
            when {
                row.id in mine && row.ownerAccountId != account -> row.copy(ownerAccountId = account)
                // Owner -1 marks a row as foreign.
                row.id in foreign && row.ownerAccountId != -1 -> row.copy(ownerAccountId = -1)
                else -> null
            }
        }
        if (changed.isEmpty()) return
        dao.upsertAll(changed)
    }

    /** Move every row owned by [from] to [to]; returns how many moved. */
    suspend fun remapOwner(from: Int, to: Int): Int {
        // Returning early avoids rewriting every row of that owner with an unchanged value.
        if (from == to) return 0
        val moved = dao.all()
            .filter { it.ownerAccountId == from }
            .map { it.copy(ownerAccountId = to) }
        if (moved.isNotEmpty()) dao.upsertAll(moved)
        return moved.size
    }

    private fun decodeRuns(row: StoredSession): List<PerformedRun> =
        row.performedRunsJSON?.let {
            runCatching { DomainJson.json.decodeFromString(runsCodec, it) }.getOrNull()
        } ?: emptyList()

    /** The stored recording; a row without one is reduced from its legacy events. */
    private fun recordingOf(row: StoredSession): Recording? {
        // An empty `recordingJSON` is treated as absent and falls back to the legacy events. A
        // non-empty one that won't decode returns null without trying the events.
        row.recordingJSON?.takeIf { it.isNotEmpty() }?.let {
            return runCatching { DomainJson.json.decodeFromString(recordingCodec, it) }.getOrNull()
        }
        val events = runCatching {
            DomainJson.json.decodeFromString(eventsCodec, row.eventsJSON)
        }.getOrNull() ?: return null
        return Recording.reduce(events, row.startedAt)
    }

    private fun decodeSession(row: StoredSession): Session? {
        val recording = recordingOf(row) ?: return null
        val summary = row.endSummaryJSON?.let {
            runCatching { DomainJson.json.decodeFromString(summaryCodec, it) }.getOrNull()
        }
        val base = Session(
            row.id,
            row.startedAt,
            row.endedAt,
            recording,
            summary?.totalCalories,
            summary?.elapsedSeconds,
            summary?.activeSeconds,
            row.clubNote,
            row.clubCounted,
            timeZoneIdentifier = row.timeZoneIdentifier,
        )
        // A stored erg-type column wins. A missing or unknown raw value falls back to the type
        // detected from the stream.
        return base.copy(ergType = ErgType.fromRaw(row.ergTypeRaw) ?: base.ergTypeFromStream)
    }

    data class BackfillSession(
        val session: Session,
        val templateId: UUID?,
        val templateTitle: String?,
        val runs: List<PerformedRun>,
        val effortRatio: Double? = null,
        val logbookTarget: String? = null,
    )

    data class SessionRow(
        val id: UUID,
        val startedAt: Instant,
        val endedAt: Instant?,
        val title: String,
        val runs: List<PerformedRun>,
        val summary: EndSummary,
        val ergType: ErgType?,
        val timeZoneIdentifier: String? = null,
    )
}
