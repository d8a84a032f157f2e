// A replacement of the app's backend for local runs and tests: the workout library's endpoints
// beyond the templates themselves: a workout's own history (the sessions that rowed it and the past
// results imported into it), adding a shared workout to one's own, and previewing and importing
// past results from the account's Concept2 Logbook.
package app.zenmerex.stubs.backend

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.domain.WorkoutScoring
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ExistingWorkout
import app.zenmerex.android.sync.HistoryPreview
import app.zenmerex.android.sync.HistoryPreviewBody
import app.zenmerex.android.sync.ImportHistoryBody
import app.zenmerex.android.sync.ImportHistoryReport
import app.zenmerex.android.sync.PastResult
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.sync.WorkoutHistory
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.abs

/** How close a session's start must be to a Logbook result's for the two to be the same row. */
private const val SAME_ROW_SECONDS = 60L

private val logbookDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

fun libraryRoutes(routes: Routes, state: BackendState) {
    routes.add("GET", "/v1/templates/{id}/history") { call ->
        Reply.json(WorkoutHistory(attempts = attemptsAt(state, ownTemplate(state, call))))
    }

    routes.add("POST", "/v1/shared/{code}/add") { call ->
        val code = call.params.getValue("code").trim().uppercase()
        val shared = state.shares[code]?.let { state.templates[it] }
            ?: throw Refusal(Reply.detail(404, "No workout is shared under that code."))
        val me = call.me
        // One's own workout is already there; anyone else gets a copy under a new id.
        if (shared.owner == me.id) return@add Reply.json(downloadOf(shared))
        val at = state.stamp()
        val copy = HeldTemplate(
            UUID.randomUUID(), me.id, shared.title, shared.blocks, shared.restMode, shared.ergType,
            shared.description, at, at,
        )
        state.templates[copy.id] = copy
        Reply.json(downloadOf(copy))
    }

    routes.add("POST", "/v1/history/preview") { call ->
        val body = call.read<HistoryPreviewBody>()
        val me = call.me
        if (!me.logbookConnected) {
            return@add Reply.json(HistoryPreview(unavailableReason = "Connect your Concept2 Logbook to bring in its past results."))
        }
        val erg = body.ergType ?: ErgType.Rower
        val imported = state.importedResults[me.id].orEmpty().mapNotNull { it.logbookId }.toSet()
        // The Logbook's results of this erg filed under the workout's name, newest first.
        val results = state.logbookResults[me.id].orEmpty()
            .filter { it.ergType == erg && it.workoutName.trim().equals(body.title.trim(), ignoreCase = true) }
            .sortedByDescending { it.startedAt }
            .map { result ->
                PastResult(
                    logbookId = result.id,
                    date = logbookDate.format(result.startedAt),
                    distanceMeters = result.metres,
                    elapsedSeconds = result.seconds,
                    ergType = result.ergType.raw,
                    state = when {
                        result.id in imported -> "imported"
                        rowedInApp(state, me.id, result.startedAt) -> "rowed"
                        else -> null
                    },
                )
            }
        val existing = body.templateId?.let { state.templates[it] }?.takeIf { it.owner == me.id }
        Reply.json(
            HistoryPreview(
                results = results,
                alreadyImported = results.count { it.state == "imported" },
                existingWorkout = existing?.let {
                    ExistingWorkout(it.id, it.title, attemptsAt(state, it).size)
                },
            ),
        )
    }

    routes.add("POST", "/v1/templates/{id}/history") { call ->
        val held = ownTemplate(state, call)
        val me = call.me
        val body = call.read<ImportHistoryBody>()
        val ids = body.logbookIds.orEmpty()
        if (ids.isNotEmpty() && !me.logbookConnected) {
            throw Refusal(Reply.detail(409, "Connect your Concept2 Logbook first."))
        }
        val logbook = state.logbookResults[me.id].orEmpty()
        val mine = state.importedResults.getOrPut(me.id) { mutableListOf() }
        var matched = 0
        var duplicates = 0
        var replaced = 0
        var refusedRowed = 0
        val unmatchedDates = mutableListOf<String>()
        for (id in ids) {
            val result = logbook.firstOrNull { it.id == id }
            if (result == null) {
                unmatchedDates += id.toString()
                continue
            }
            // A result the app itself recorded is already in the history as that session.
            if (rowedInApp(state, me.id, result.startedAt)) {
                refusedRowed++
                continue
            }
            // A result imported before (here or into another workout) moves to this one.
            val earlier = mine.indexOfFirst { it.logbookId == id }
            if (earlier >= 0) {
                mine.removeAt(earlier)
                replaced++
            } else {
                matched++
            }
            mine += ImportedResult(held.id, id, result.startedAt, result.seconds, result.metres, held.version)
        }
        for (entry in body.entries) {
            if (mine.any { it.templateId == held.id && it.startedAt == entry.startedAt }) {
                duplicates++
                continue
            }
            mine += ImportedResult(
                held.id, null, entry.startedAt, entry.durationSeconds.toDouble(), entry.distanceMeters.toDouble(), held.version,
            )
            matched++
        }
        Reply.json(
            ImportHistoryReport(
                matched = matched,
                duplicates = duplicates,
                unmatched = unmatchedDates.size,
                unmatchedDates = unmatchedDates,
                replaced = replaced,
                refusedRowed = refusedRowed,
            ),
        )
    }
}

private fun ownTemplate(state: BackendState, call: Call): HeldTemplate =
    state.templates[call.uuid("id")]?.takeIf { it.owner == call.me.id }
        ?: throw Refusal(Reply.detail(404, "Template not found."))

/** Whether one of [owner]'s sessions started within a minute of [at]. */
private fun rowedInApp(state: BackendState, owner: Int, at: Instant): Boolean =
    state.sessions.values.any { it.owner == owner && abs(Duration.between(it.upload.startedAt, at).seconds) < SAME_ROW_SECONDS }

/**
 * The attempts at [held]: every session of its owner that rowed it (whole or as a performed
 * workout) and every past result imported into it, newest first. Each is scored by the workout's
 * metric; the best per erg is the personal best.
 */
private fun attemptsAt(state: BackendState, held: HeldTemplate): List<WorkoutAttempt> {
    val template = WorkoutTemplate(held.id, held.title, held.blocks, held.createdAt, held.updatedAt, held.restMode, held.ergType)
    val metric = when (WorkoutScoring.metric(template)) {
        WorkoutScoring.Metric.Time -> "time"
        WorkoutScoring.Metric.Distance -> "distance"
        WorkoutScoring.Metric.AverageWatts -> "power"
    }
    class Row(
        val id: String,
        val at: Instant,
        val zone: String?,
        val seconds: Double,
        val metres: Double,
        val watts: Int?,
        val hr: Int?,
        val version: Int,
        val completion: Double?,
    )
    val rowed = state.sessions.values
        .filter { it.owner == held.owner && held.id in it.templateVersions }
        .map { session ->
            val upload = session.upload
            Row(
                upload.id.toString(), upload.startedAt, upload.timezone, upload.elapsedSeconds, upload.distanceMeters,
                upload.avgPowerWatts, upload.avgHrBpm, session.templateVersions.getValue(held.id),
                upload.performedWorkouts.firstOrNull { it.templateId == held.id }?.completion,
            )
        }
    val imported = state.importedResults[held.owner].orEmpty()
        .filter { it.templateId == held.id }
        .map { result ->
            val watts = if (result.metres > 0 && result.seconds > 0) PowerMath.avgWattsFromPace500(result.seconds / (result.metres / 500)) else null
            Row(
                "import-${result.logbookId ?: result.startedAt.toEpochMilli()}", result.startedAt, null,
                result.seconds, result.metres, watts, null, result.version, null,
            )
        }
    val rows = (rowed + imported).sortedByDescending { it.at }
    fun value(row: Row): Double? = when (metric) {
        "time" -> row.seconds
        "distance" -> row.metres
        else -> row.watts?.toDouble()
    }
    // Lower is better for time, higher for everything else; the earliest of equal bests holds it.
    val scored = rows.filter { value(it) != null }.sortedBy { it.at }
    val best = if (metric == "time") scored.minByOrNull { value(it)!! } else scored.maxByOrNull { value(it)!! }
    return rows.map { row ->
        WorkoutAttempt(
            sessionId = row.id,
            startedAt = row.at,
            metric = metric,
            value = value(row),
            version = "v${row.version}",
            isCurrent = row.version == held.version,
            isPb = row === best,
            completion = row.completion,
            avgWatts = row.watts,
            avgPace = if (row.metres > 0) row.seconds / (row.metres / 500) else null,
            avgHr = row.hr,
            smartAvgWatt = row.watts,
            timezone = row.zone,
            ergType = held.ergType.raw,
            structureIsCurrent = row.version == held.version,
            bestSessionId = best?.id,
        )
    }
}
