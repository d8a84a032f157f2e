// A replacement of the app's backend for local runs and tests: the session endpoints (upload,
// list, detail, reconcile, delete). Uploads are idempotent by id; a session deleted on the server
// answers 410 when it is sent again.
package app.zenmerex.stubs.backend

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.sync.PerformedWorkout
import app.zenmerex.android.sync.ReconcileBody
import app.zenmerex.android.sync.RemoteSessionDetail
import app.zenmerex.android.sync.RemoteSessionSummary
import app.zenmerex.android.sync.SessionAttemptRef
import app.zenmerex.android.sync.SessionReconcile
import app.zenmerex.android.sync.SessionUpload
import app.zenmerex.android.sync.SessionUploadResponse
import java.util.UUID

fun sessionRoutes(routes: Routes, state: BackendState) {
    routes.add("POST", "/v1/sessions") { call ->
        val upload = call.read<SessionUpload>()
        val me = call.me
        if (state.deletedSessions[upload.id] == me.id) throw Refusal(Reply.reason(410, "deleted"))
        val held = state.sessions[upload.id]
        if (held != null && held.owner != me.id) {
            throw Refusal(Reply.detail(409, "This session belongs to another account."))
        }
        val withoutHeartRate = me.hrConsentSince == null
        val stored = if (withoutHeartRate) {
            upload.copy(avgHrBpm = null, maxHrBpm = null, recording = upload.recording.strippedOfHeartRate())
        } else {
            upload
        }
        // Each template the session rowed counts it against the version current at its first upload.
        val rowed = (listOfNotNull(upload.templateId) + upload.performedWorkouts.map { it.templateId }).toSet()
        val versions = rowed.associateWith { id ->
            held?.templateVersions?.get(id) ?: state.templates[id]?.takeIf { it.owner == me.id }?.version ?: 1
        }
        state.sessions[upload.id] = HeldSession(me.id, stored, versions)
        Reply.json(SessionUploadResponse(clubCompletion = null))
    }

    routes.add("GET", "/v1/sessions") { call ->
        val mine = state.sessions.values.filter { it.owner == call.me.id }.sortedByDescending { it.upload.startedAt }
        Reply.json(
            mine.map { held ->
                val upload = held.upload
                RemoteSessionSummary(
                    id = upload.id,
                    startedAt = upload.startedAt,
                    endedAt = upload.endedAt,
                    templateTitle = upload.templateTitleSnapshot,
                    distanceMeters = upload.distanceMeters,
                    elapsedSeconds = upload.elapsedSeconds,
                    avgHrBpm = upload.avgHrBpm,
                    avgPowerWatts = upload.avgPowerWatts,
                    ergType = ergOf(state, held),
                    timezone = upload.timezone,
                    // The workouts it rowed; an upload carries no score, so none is sent.
                    attempts = held.templateVersions.keys.map { SessionAttemptRef(it.toString()) },
                )
            },
        )
    }

    routes.add("POST", "/v1/sessions/reconcile") { call ->
        val ids = call.read<ReconcileBody>().sessionIds.mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }
        val held = ids.mapNotNull { id -> state.sessions[id]?.let { id to it.owner } }
        Reply.json(
            SessionReconcile(
                mine = held.filter { it.second == call.me.id }.map { it.first },
                foreign = held.filter { it.second != call.me.id }.map { it.first },
            ),
        )
    }

    routes.add("GET", "/v1/sessions/{id}") { call ->
        val held = mySession(state, call)
        val upload = held.upload
        Reply.json(
            RemoteSessionDetail(
                id = upload.id,
                startedAt = upload.startedAt,
                endedAt = upload.endedAt,
                templateTitle = upload.templateTitleSnapshot,
                recording = upload.recording,
                performedWorkouts = upload.performedWorkouts.map {
                    PerformedWorkout(it.templateId, it.title, it.startedAt, it.endedAt, it.completion, it.effortRatio, it.roles)
                },
                timezone = upload.timezone,
                ergType = ergOf(state, held),
                elapsedSeconds = upload.elapsedSeconds,
            ),
        )
    }

    routes.add("DELETE", "/v1/sessions/{id}") { call ->
        val held = mySession(state, call)
        state.sessions.remove(held.upload.id)
        state.deletedSessions[held.upload.id] = call.me.id
        Reply.noContent
    }
}

private fun mySession(state: BackendState, call: Call): HeldSession =
    state.sessions[call.uuid("id")]?.takeIf { it.owner == call.me.id }
        ?: throw Refusal(Reply.detail(404, "Session not found."))

/** The erg of a session: its template's, else the machine type the recording carries. */
private fun ergOf(state: BackendState, held: HeldSession): ErgType? =
    held.upload.templateId?.let { state.templates[it] }?.takeIf { it.owner == held.owner }?.ergType
        ?: held.upload.recording.machineType?.let { ErgType.fromMachineType(it) }

/** How many of [owner]'s sessions rowed [templateId] in its [version] (whole sessions or performed workouts). */
fun attemptsOn(state: BackendState, owner: Int, templateId: UUID, version: Int): Int =
    state.sessions.values.count { held ->
        held.owner == owner && held.templateVersions[templateId] == version
    }
