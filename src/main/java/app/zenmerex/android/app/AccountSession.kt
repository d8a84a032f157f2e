package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.persistence.HRConsentStore
import app.zenmerex.android.persistence.SessionRepository
import app.zenmerex.android.persistence.SyncMemory
import app.zenmerex.android.persistence.TemplateRepository
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.sync.SignInLink
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncCredentials
import app.zenmerex.android.sync.diagnosticDescription
import app.zenmerex.android.ui.account.SignInActions
import java.time.Instant
import java.util.Locale

/**
 * The account / sync use cases behind sign-in: requesting and verifying codes,
 * mailed sign-in links, sign-out, and keeping local ownership in line with the
 * signed-in account.
 */
class AccountSession(
    private val credentials: SyncCredentials,
    private val client: SyncClient,
    private val templates: TemplateRepository,
    private val sessions: SessionRepository,
    private val profile: UserProfile,
    private val hrConsent: HRConsentStore,
    private val backfill: SignInBackfill = SignInBackfill.Default,
    private val memory: SyncMemory = SyncMemory.inMemory(),
    private val now: () -> Instant = { Instant.now() },
) : SignInActions {

    override suspend fun requestCode(email: String) {
        try {
            client.requestSignInCode(email)
            // Recorded only after the request succeeds. A failed request leaves no new record for
            // a later link to match.
            memory.noteSignInRequest(now())
            PM5Log.add("[sync] sign-in code requested")
        } catch (error: Throwable) {
            PM5Log.add("[sync] sign-in code request FAILED ${error.diagnosticDescription}")
            // The failure is logged and rethrown so the caller still sees it.
            throw error
        }
    }

    override suspend fun signIn(email: String, code: String): Boolean {
        val result = try {
            client.verifySignInCode(email, code)
        } catch (error: Throwable) {
            PM5Log.add("[sync] sign-in FAILED ${error.diagnosticDescription}")
            throw error
        }
        PM5Log.add("[sync] signed in · account ${result.accountId}${if (result.isNew) " (new)" else ""}")
        // The pending request is spent, so a later sign-in link is no longer accepted.
        memory.clearSignInRequest()
        finishSignIn(
            token = result.token,
            accountName = result.name,
            accountId = result.accountId,
            email = email,
        )
        // Tells the caller whether the account was just created.
        return result.isNew
    }

    /**
     * Finish a sign-in from the mailed sign-in link tapped on this phone.
     * Accepted only while a code request made here is recent: anything that can
     * fire an intent can hand the app a token, but only one requested here gets
     * far. The token is then checked against the account (fetchMe) before
     * anything is saved.
     *
     * @return whether the link was accepted and the account is now signed in.
     */
    suspend fun signIn(link: SignInLink.Callback): Boolean {
        val now = now()
        // A link is accepted only after a recent code request made on this phone; otherwise it is
        // refused here without contacting the server.
        if (!memory.hasRecentSignInRequest(now)) {
            PM5Log.add("[sync] sign-in link ignored — no sign-in was requested here")
            return false
        }
        val me = try {
            client.fetchMe(token = link.token)
        } catch (error: Throwable) {
            PM5Log.add("[sync] sign-in link REFUSED ${error.diagnosticDescription}")
            // Unlike code sign-in, a failed token check is reported as false rather than thrown.
            return false
        }
        // The server's account id wins over the one carried in the link. With neither, the link is
        // refused and the pending request stays open.
        val accountId = me.accountId ?: link.accountId ?: return false
        // Accepting ends the pending sign-in request.
        memory.clearSignInRequest()
        finishSignIn(
            token = link.token,
            accountName = me.username,
            accountId = accountId,
            email = me.email ?: "",
        )
        PM5Log.add("[sync] signed in by the mailed link · account $accountId")
        return true
    }

    /**
     * Everything a completed sign-in does to local state: record the account,
     * claim anonymous templates and PBs, hand the local templates and sessions to
     * the backfill, reconcile session ownership, then reconcile benchmarks with
     * the account.
     */
    private suspend fun finishSignIn(token: String, accountName: String?, accountId: Int, email: String) {
        credentials.accountId = accountId
        // The store-review account is flagged on the credentials.
        credentials.isReviewer = email.trim().lowercase(Locale.ROOT) == "reviewer@demo.example"
        // Template claiming and both fetches are best-effort. If a fetch fails, the backfill
        // receives an empty list. PB claiming is not wrapped, so its failure ends the sign-in.
        runCatching { templates.claimUnowned(accountId) }
        profile.claimUnattachedPB(accountId)
        val ownTemplates = runCatching { templates.fetchAll() }.getOrDefault(emptyList())
        val ownSessions = runCatching { sessions.fetchAllForUpload() }.getOrDefault(emptyList())
        backfill.didSignIn(credentials, token, accountName, ownTemplates, ownSessions)
        reconcileSessionOwnership()
        // If the profile fetch fails, the benchmark sync is skipped.
        runCatching { client.fetchMe() }.getOrNull()?.let { syncBenchmarks(it.pb5kByErg) }
    }

    /** Reconcile 5K benchmarks with the account (best-effort) and remember what landed. */
    private suspend fun syncBenchmarks(remote: Map<String, Int>) {
        val toPush = profile.reconcileBenchmarks(remote)
        if (toPush.isEmpty()) return
        // Benchmarks are marked pushed only when the write succeeds.
        if (runCatching { client.setBenchmarks(toPush) }.isSuccess) {
            profile.markBenchmarksPushed(toPush.keys)
        }
    }

    /**
     * Sign out — or, with [accountDeleted], clear the credentials after the
     * account was deleted server-side. [backfill] handles the account's queued
     * work first, then the credentials are cleared.
     */
    suspend fun signOut(accountDeleted: Boolean = false) {
        val account = credentials.accountId
        // The account id is read before the credentials are cleared, so the backfill still sees
        // which account's queued work it is handling.
        backfill.didSignOut(credentials, account, accountDeleted)
        credentials.signOut()
    }

    /**
     * Where to send the rower to connect a Concept2 logbook account. Failures
     * propagate to the caller.
     */
    suspend fun logbookConnectURL(): String = client.logbookConnectURL()

    /**
     * Bring ownership of the local sessions into agreement with the signed-in
     * account: the server tells which local ids are this account's and which are
     * foreign, and the repository applies that. Best-effort; does nothing when
     * signed out.
     */
    suspend fun reconcileSessionOwnership() {
        val account = credentials.accountId ?: return
        val localIds = runCatching { sessions.allLocalSessionIds() }.getOrNull() ?: emptyList()
        // With no local sessions, the server is never asked.
        if (localIds.isEmpty()) return
        val reconcile = runCatching { client.reconcileSessions(localIds) }.getOrNull() ?: return
        // Duplicate ids in the server's answer collapse into sets.
        runCatching { sessions.applyReconcile(account, reconcile.mine.toSet(), reconcile.foreign.toSet()) }
    }

    /**
     * Adopt the signed-in token's account for local ownership, including a switch
     * of account id. Best-effort and signed-in gated, like
     * [reconcileSessionOwnership].
     */
    suspend fun bootstrapAccountOwnership() {
        if (!credentials.isSignedIn) return
        val me = runCatching { client.fetchMe() }.getOrNull() ?: return
        // Adopt the account's own heart-rate consent flag.
        hrConsent.follow(me.hasHRConsent, fresh = true)
        // Prefer the account id; fall back to the Concept2 user id.
        val accountId = me.accountId ?: me.concept2UserId ?: return
        val previousAccount = credentials.accountId
        // Rows still keyed to the rower's Concept2 id move over to the account id.
        if (previousAccount != null && previousAccount != accountId && previousAccount == me.concept2UserId) {
            runCatching { templates.remapOwner(previousAccount, accountId) }
            runCatching { sessions.remapOwner(previousAccount, accountId) }
            profile.remapPB(previousAccount, accountId)
            runCatching { backfill.remapQueuedWork(previousAccount, accountId) }
        }
        // Set after the remap and before claiming, so unowned templates and PBs go to the new id.
        credentials.accountId = accountId
        runCatching { templates.claimUnowned(accountId) }
        profile.claimUnattachedPB(accountId)
        // Benchmarks reuse the profile already fetched.
        syncBenchmarks(me.pb5kByErg)
        // Push the metric-display preference when it is still owed to the account;
        // mark it pushed once the write succeeds.
        profile.reconcileMetricDisplay(me.metricDisplay)?.let { pref ->
            if (runCatching { client.setMetricDisplay(pref) }.isSuccess) {
                profile.markMetricDisplayPushed()
            }
        }
        reconcileSessionOwnership()
    }
}
