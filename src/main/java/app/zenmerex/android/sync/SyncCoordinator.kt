package app.zenmerex.android.sync

import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.persistence.PendingDelete
import app.zenmerex.android.persistence.PendingQueue
import app.zenmerex.android.persistence.PendingQueueFile
import app.zenmerex.android.persistence.PendingSession
import app.zenmerex.android.persistence.PendingTemplate
import app.zenmerex.android.persistence.SyncMemory
import app.zenmerex.android.persistence.TemplateRepository
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends the realm's sessions, templates and template deletes to the backend through [client].
 *
 * Work is written to the on-disk queue ([queueFile]) before it is sent, so nothing is lost while
 * the phone is offline or the app is killed; every item is tagged with the account that queued it
 * and is only sent by that account. A failed round is retried later with a growing delay, and
 * again on [retryAll]. [memory] keeps the template base stamps, the sessions deleted on the server
 * and the templates whose edit waits for a version decision.
 */
class SyncCoordinator(
    internal val client: SyncClient,
    private val credentials: SyncCredentials,
    private val queueFile: PendingQueueFile<SessionUpload, TemplateUpload>,
    internal val memory: SyncMemory,
    private val scope: CoroutineScope,
    /** Whether heart rate may leave the phone (the HR consent). */
    private val heartRateAllowed: () -> Boolean = { true },
    /** Receives the club note a session upload earns, for the local session row. */
    private val onClubCompletion: suspend (UUID, ClubCompletion) -> Unit = { _, _ -> },
    private val now: () -> Instant = { Instant.now() },
    private val log: (String) -> Unit = { PM5Log.add(it) },
) {
    sealed interface State {
        data object Idle : State
        data object Syncing : State
    }

    data class Status(
        val state: State = State.Idle,
        val pendingCount: Int = 0,
        val lastSyncedAt: Instant? = null,
        val lastError: String? = null,
    )

    private val current = MutableStateFlow(Status(pendingCount = queueFile.load().countSendableBy(credentials.accountId)))

    /** What the settings screen shows about syncing. */
    val status: StateFlow<Status> = current.asStateFlow()

    /** Guards every read-modify-write of the queue file. */
    private val queueLock = Mutex()

    /** One round of sending at a time. */
    private val flushLock = Mutex()

    private var retryJob: Job? = null
    private var failedRounds = 0

    /** Sends everything queued now, in the background. */
    fun retryAll() {
        scope.launch { flushNow() }
    }

    /**
     * Queues a finished session and sends the queue. Sessions deleted on the server are not sent
     * again; while signed out nothing is queued (the sign-in backfill sends local sessions).
     */
    suspend fun syncSession(
        session: Session,
        templateId: UUID?,
        templateTitle: String?,
        effortRatio: Double? = null,
        runs: List<PerformedRun> = emptyList(),
        logbookTarget: String? = null,
    ) {
        if (memory.isTombstoned(session.id) || !credentials.isSignedIn) return
        val upload = SessionUpload.of(session, templateId, templateTitle, effortRatio, runs, logbookTarget, heartRateAllowed())
        mutateQueue { queue ->
            queue.copy(
                sessions = queue.sessions.filterNot { it.payload.id == upload.id } +
                    PendingSession(upload, now(), credentials.accountId),
            )
        }
        flushNow()
    }

    /** What saving [template] would cost in version history; null when nothing, or when the server can't say. */
    suspend fun versionCost(template: WorkoutTemplate): VersionCost? {
        if (!credentials.isSignedIn) return null
        return runCatching { client.templateVersionCost(uploadOf(template)) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
    }

    /**
     * Saves an edit with the rower's version decision. True when the server took it. A versioned
     * edit that can't reach the server is queued; an edit saved as new is not.
     */
    suspend fun saveEdit(template: WorkoutTemplate, choice: VersionChoice): Boolean {
        if (!credentials.isSignedIn) return false
        val upload = uploadOf(template)
        return try {
            push(upload, choice)
            memory.clearDecision(template.id)
            mutateQueue { queue -> queue.copy(templates = queue.templates.filterNot { it.payload.id == template.id }) }
            true
        } catch (error: SyncError) {
            log("[sync] template ${template.id.short()} not saved (${error.diagnosticDescription})")
            if (choice == VersionChoice.Version && error.isRetryable) {
                mutateQueue { queue -> queue.withTemplate(upload, now(), credentials.accountId) }
                finishRound(error)
            } else {
                publish { it.copy(lastError = error.message) }
            }
            false
        }
    }

    /** Queues [template] and sends the queue right away. */
    suspend fun pushTemplateNow(template: WorkoutTemplate) {
        if (!credentials.isSignedIn) return
        mutateQueue { queue -> queue.withTemplate(uploadOf(template), now(), credentials.accountId) }
        flushNow()
    }

    /** Queues the delete of a template on the server (dropping its queued pushes) and sends the queue. */
    suspend fun deleteTemplate(id: UUID) {
        if (!credentials.isSignedIn) return
        mutateQueue { queue ->
            queue.copy(
                templates = queue.templates.filterNot { it.payload.id == id },
                deletes = queue.deletes.filterNot { it.templateId == id } + PendingDelete(id, now(), credentials.accountId),
            )
        }
        flushNow()
    }

    /**
     * Brings the server's templates into [templates]: new ones are added and newer copies replace
     * older local ones. Templates with queued local work are left alone.
     */
    suspend fun pullTemplates(templates: TemplateRepository) {
        if (!credentials.isSignedIn) return
        val remote = try {
            client.fetchTemplates()
        } catch (error: SyncError) {
            log("[sync] template pull failed (${error.diagnosticDescription})")
            publish { it.copy(lastError = error.message) }
            return
        }
        val queue = readQueue()
        val busy = queue.templates.map { it.payload.id }.toSet() + queue.deletes.map { it.templateId }
        for (download in remote) {
            if (download.id in busy) continue
            val local = templates.fetch(download.id)
            if (local == null || download.updatedAt.isAfter(local.updatedAt)) templates.save(download.asTemplate())
            memory.setTemplateBase(download.id, download.updatedAt)
        }
    }

    /** Strips heart rate from every session upload still waiting in the queue. */
    suspend fun eraseHeartRateFromPendingUploads() {
        mutateQueue { queue ->
            queue.copy(
                sessions = queue.sessions.map {
                    it.copy(
                        payload = it.payload.copy(
                            avgHrBpm = null,
                            maxHrBpm = null,
                            recording = it.payload.recording.strippedOfHeartRate(),
                        ),
                    )
                },
            )
        }
    }

    /** Drops the queued work that [account] owns (at its sign-out). */
    suspend fun dropQueuedWorkOf(account: Int?) {
        mutateQueue { it.droppingWorkOf(account) }
    }

    /** Moves the queued work of account [from] over to account [to]. */
    suspend fun remapQueuedWork(from: Int, to: Int) {
        mutateQueue { queue ->
            queue.copy(
                sessions = queue.sessions.map { if (it.owner == from) it.copy(owner = to) else it },
                templates = queue.templates.map { if (it.owner == from) it.copy(owner = to) else it },
                deletes = queue.deletes.map { if (it.owner == from) it.copy(owner = to) else it },
            )
        }
    }

    /**
     * One round: sends every queued item the signed-in account may send (deletes, then templates,
     * then sessions). An item is dropped once sent or refused for good; an unreachable server ends
     * the round and schedules a retry.
     */
    suspend fun flushNow() {
        flushLock.withLock {
            if (!credentials.isSignedIn) {
                publish { it.copy(state = State.Idle) }
                return
            }
            val (work, _) = readQueue().partitionFlushable(credentials.accountId)
            if (work.count == 0) {
                publish { it.copy(state = State.Idle, lastError = null) }
                return
            }
            publish { it.copy(state = State.Syncing) }
            var failure: SyncError? = null
            try {
                for (item in work.deletes) {
                    val error = attempt { client.deleteTemplate(item.templateId) }
                    if (error == null || error.isNotFound || !error.isRetryable) {
                        mutateQueue { queue -> queue.copy(deletes = queue.deletes.filterNot { it.templateId == item.templateId }) }
                    } else {
                        failure = error
                        if (error.endsRound) break
                    }
                }
                if (failure?.endsRound != true) for (item in work.templates) {
                    val id = item.payload.id
                    val error = attempt { push(item.payload, null) }
                    if (error is SyncError.WouldVersionHistory) memory.markNeedsDecision(id)
                    if (error == null || !error.isRetryable) {
                        if (error == null) memory.clearDecision(id)
                        mutateQueue { queue -> queue.copy(templates = queue.templates.filterNot { it.payload.id == id && it.queuedAt == item.queuedAt }) }
                    } else {
                        failure = error
                        if (error.endsRound) break
                    }
                }
                if (failure?.endsRound != true) for (item in work.sessions) {
                    val id = item.payload.id
                    val error = attempt {
                        val answer = client.uploadSession(item.payload)
                        answer.clubCompletion?.let { runCatching { onClubCompletion(id, it) } }
                    }
                    if (error != null && error.isDeletedSession) memory.tombstone(id)
                    if (error == null || !error.isRetryable) {
                        mutateQueue { queue -> queue.copy(sessions = queue.sessions.filterNot { it.payload.id == id && it.queuedAt == item.queuedAt }) }
                    } else {
                        failure = error
                        if (error.endsRound) break
                    }
                }
            } finally {
                if (currentCoroutineContext().isActive) {
                    finishRound(failure)
                } else {
                    publish { it.copy(state = State.Idle) }
                }
            }
        }
    }

    /** Runs one send; null when it went through, else the error it met. */
    private suspend fun attempt(send: suspend () -> Unit): SyncError? =
        try {
            send()
            null
        } catch (error: SyncError.Decoding) {
            // The server took the item; only its answer could not be read.
            null
        } catch (error: SyncError) {
            log("[sync] send failed (${error.diagnosticDescription})")
            error
        }

    /** Pushes a template; a stale base is moved onto the server's copy once, so the edit just made wins. */
    private suspend fun push(upload: TemplateUpload, choice: VersionChoice?): TemplateDownload {
        val saved = try {
            client.pushTemplate(upload, choice)
        } catch (error: SyncError) {
            val server = error.staleTemplate ?: throw error
            log("[sync] template ${upload.id.short()} was stale — sent again over the server's copy")
            client.pushTemplate(upload.copy(baseUpdatedAt = server.updatedAt), choice)
        }
        memory.setTemplateBase(saved.id, saved.updatedAt)
        return saved
    }

    private suspend fun finishRound(failure: SyncError?) {
        val pending = readQueue().countSendableBy(credentials.accountId)
        publish {
            it.copy(
                state = State.Idle,
                pendingCount = pending,
                lastSyncedAt = if (failure == null) now() else it.lastSyncedAt,
                lastError = failure?.message,
            )
        }
        retryJob?.cancel()
        if (failure == null || pending == 0) {
            failedRounds = 0
            return
        }
        failedRounds += 1
        val wait = minOf(FIRST_RETRY_MS shl minOf(failedRounds - 1, 10), LAST_RETRY_MS)
        retryJob = scope.launch {
            delay(wait)
            flushNow()
        }
    }

    private fun uploadOf(template: WorkoutTemplate): TemplateUpload =
        TemplateUpload.of(template).copy(baseUpdatedAt = memory.templateBase(template.id))

    private suspend fun readQueue(): PendingQueue<SessionUpload, TemplateUpload> = queueLock.withLock { queueFile.load() }

    private suspend fun mutateQueue(change: (PendingQueue<SessionUpload, TemplateUpload>) -> PendingQueue<SessionUpload, TemplateUpload>) {
        val pending = queueLock.withLock {
            val next = change(queueFile.load())
            queueFile.save(next)
            next.countSendableBy(credentials.accountId)
        }
        publish { it.copy(pendingCount = pending) }
    }

    private fun PendingQueue<SessionUpload, TemplateUpload>.withTemplate(upload: TemplateUpload, at: Instant, owner: Int?) =
        copy(templates = templates.filterNot { it.payload.id == upload.id } + PendingTemplate(upload, at, owner))

    private inline fun publish(change: (Status) -> Status) {
        current.value = change(current.value)
    }

    /** Worth sending again later: no connection, a server fault, or a refusal that may pass. */
    private val SyncError.isRetryable: Boolean
        get() = when (this) {
            is SyncError.Http -> status !in 400..499 || status in RETRYABLE_REFUSALS
            is SyncError.Transport, SyncError.NotConfigured, SyncError.NotSignedIn, is SyncError.UpgradeRequired -> true
            is SyncError.WouldVersionHistory, is SyncError.Encoding, is SyncError.Decoding -> false
        }

    /** Errors that stop the whole round: nothing else will get through either. */
    private val SyncError.endsRound: Boolean
        get() = this is SyncError.Transport || this == SyncError.NotConfigured || this == SyncError.NotSignedIn ||
            this is SyncError.UpgradeRequired || (this is SyncError.Http && (status == 401 || status >= 500))

    private companion object {
        val RETRYABLE_REFUSALS = setOf(401, 403, 408, 429)
        const val FIRST_RETRY_MS = 30_000L
        const val LAST_RETRY_MS = 15 * 60_000L
    }
}

/**
 * The first 8 characters of the string form are the UUID's first hyphen-free group.
 */
private fun UUID.short(): String = toString().take(8)
