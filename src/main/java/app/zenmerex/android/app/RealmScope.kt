/*
 * Builds and owns every per-realm object: credentials, sync client, database-backed repositories,
 * the preference-backed stores, the sync coordinator and the account, guide and diagnostics
 * services. Stores that depend on the signed-in account get a lambda that reads
 * credentials.accountId on each call, so a sign-in or sign-out takes effect without rebuilding the
 * scope. The sync coordinator, account session and diagnostics share the same credentials, client
 * and SyncMemory. Realm-lived work runs on coroutineScope. close() cancels that work and then
 * closes the Room stack.
 */
package app.zenmerex.android.app

import android.content.Context
import app.zenmerex.android.persistence.Defaults
import app.zenmerex.android.persistence.HRConsentStore
import app.zenmerex.android.persistence.LocalStorage
import app.zenmerex.android.persistence.PendingAskCache
import app.zenmerex.android.persistence.PendingQueueFile
import app.zenmerex.android.persistence.RoomStack
import app.zenmerex.android.persistence.SessionJournal
import app.zenmerex.android.persistence.SessionRepository
import app.zenmerex.android.persistence.StorageRealm
import app.zenmerex.android.persistence.SyncMemory
import app.zenmerex.android.persistence.TemplateRepository
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.sync.AppEnvironmentController
import app.zenmerex.android.sync.AppSyncContext
import app.zenmerex.android.sync.AppUpdateStatus
import app.zenmerex.android.sync.ConnectionGuideStore
import app.zenmerex.android.sync.SecretStore
import app.zenmerex.android.sync.SessionUpload
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncCoordinator
import app.zenmerex.android.sync.SyncCredentials
import app.zenmerex.android.sync.TemplateUpload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Everything that belongs to one storage realm: its database and stores, the credentials, the
 * sync client and queue, the account use cases and diagnostics. Built by [AppContainer.openRealm];
 * the owner calls [close] when the realm is left.
 */
class RealmScope(
    context: Context,
    val realmName: StorageRealm,
    realmEnv: AppEnvironmentController,
    updates: AppUpdateStatus,
    val defaults: Defaults,
    secrets: SecretStore,
) {
    /**
     * Same value as realmName, under a second name.
     */
    val realm: StorageRealm get() = realmName

    /** Work that lives as long as the realm; cancelled by [close]. */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Property initializers run top to bottom, so each object here must be declared after
     * everything it uses. Credentials come first because the client, repositories, sync and guide
     * all read them.
     */
    val credentials = SyncCredentials(defaults, secrets, realmEnv)
    /**
     * The client gets its credentials through AppSyncContext, so calls carry whatever credentials
     * hold at call time.
     */
    val client = SyncClient(AppSyncContext(credentials), updates)

    /**
     * One Room stack per realm, kept private so that only close() shuts it; both repositories
     * below share it.
     */
    private val stack = RoomStack.open(context, realmName)
    /**
     * The account id is read through a lambda on each use, not captured once, so rows follow the
     * current sign-in.
     */
    val sessions = SessionRepository(stack) { credentials.accountId }
    val templates = TemplateRepository(stack) { credentials.accountId }
    val profile = UserProfile(defaults) { credentials.accountId }
    /**
     * The consent store and pending-ask cache are keyed by realmName, so each realm keeps its own
     * values in the same defaults.
     */
    val hrConsent = HRConsentStore(defaults, realmName)
    val pendingAsks = PendingAskCache(defaults, realmName)
    /**
     * The journal file sits in filesDir under the realm's storage suffix, so realms never share a
     * crash journal.
     */
    val journalFile = SessionJournal.fileIn(context.filesDir, realmName.storageSuffix)

    /**
     * One SyncMemory is shared by the sync coordinator and the account session. Both see the same
     * remembered sync state for this realm's suffix.
     */
    private val memory = SyncMemory(defaults) { realmName.storageSuffix }
    /**
     * Pending session and template uploads persist in a per-realm queue file. Sync work runs on
     * the realm scope, so close() stops it. Heart-rate consent is checked per call. Each club
     * completion is written back as a note on the matching local session.
     */
    val sync = SyncCoordinator(
        client = client,
        credentials = credentials,
        queueFile = PendingQueueFile(
            LocalStorage.pendingQueueFile(context, realmName),
            SessionUpload.serializer(),
            TemplateUpload.serializer(),
        ),
        memory = memory,
        scope = coroutineScope,
        heartRateAllowed = { hrConsent.allowed },
        onClubCompletion = { id, c -> sessions.setClubNote(id, c.message, c.counted) },
    )
    /**
     * Reuses the sync coordinator through SignInBackfill and shares memory with it, so account
     * actions and sync stay consistent.
     */
    val account = AccountSession(
        credentials = credentials,
        client = client,
        templates = templates,
        sessions = sessions,
        profile = profile,
        hrConsent = hrConsent,
        backfill = SignInBackfill(sync),
        memory = memory,
    )
    /**
     * Each guide request goes straight to the client; realm suffix and account id are read lazily,
     * as above.
     */
    val connectionGuide = ConnectionGuideStore(
        defaults = defaults,
        realmSuffix = { realmName.storageSuffix },
        accountId = { credentials.accountId },
        fetch = client::fetchConnectionGuide,
        send = client::answerConnectionGuide,
        sendTestSession = client::sendTestSession,
        removeTestSession = client::removeTestSession,
    )
    /**
     * Diagnostics start disabled and run on the realm scope.
     */
    val diagnostics = DiagnosticsUploader(defaults, client, coroutineScope, defaultsOn = false)

    /**
     * Cancellation comes first, so work launched on the realm scope is asked to stop before the
     * database under its repositories is closed.
     */
    fun close() {
        coroutineScope.cancel()
        stack.close()
    }
}
