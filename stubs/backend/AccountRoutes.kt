// A replacement of the app's backend for local runs and tests: the account endpoints (sign-in by a
// mailed code, the profile and its patches, heart-rate consent, account deletion). The mail itself
// is an outside service: the code and the link it would carry are printed to stdout instead.
package app.zenmerex.stubs.backend

import app.zenmerex.android.sync.DeleteAccountBody
import app.zenmerex.android.sync.EmailBody
import app.zenmerex.android.sync.MePatch
import app.zenmerex.android.sync.MeProfile
import app.zenmerex.android.sync.SignInRequested
import app.zenmerex.android.sync.SignedIn
import app.zenmerex.android.sync.VerifyBody
import java.time.format.DateTimeFormatter

private const val CODE_MINUTES = 15

fun accountRoutes(routes: Routes, state: BackendState) {
    routes.add("POST", "/v1/auth/code", signedIn = false) { call ->
        val body = call.read<EmailBody>()
        val email = normalEmail(body.email)
        if (!EMAIL.matches(email)) throw Refusal(Reply.detail(400, "That doesn't look like an email address."))
        val account = state.accountByEmail(email) ?: state.newAccount(email)
        if (body.scheme.isNotBlank()) account.scheme = body.scheme
        val code = state.randomDigits(6)
        val linkToken = state.newToken(account.id)
        val link = "${account.scheme}://auth/success?token=$linkToken&uid=${account.id}"
        state.mailed[email] = MailedCode(account.id, code, link, state.stamp().plusSeconds(CODE_MINUTES * 60L))
        println("[stub-backend mail] to $email: sign-in code $code — or tap $link")
        Reply.json(SignInRequested(sent = true, email = email, expiresInMinutes = CODE_MINUTES))
    }

    routes.add("POST", "/v1/auth/verify", signedIn = false) { call ->
        val body = call.read<VerifyBody>()
        val email = normalEmail(body.email)
        val mailed = state.mailed[email]
        if (mailed == null || mailed.used || mailed.code != body.code.trim() || state.stamp().isAfter(mailed.expiresAt)) {
            throw Refusal(Reply.detail(400, "That code isn't right or has expired. Ask for a new one."))
        }
        val account = state.accounts[mailed.accountId] ?: throw Refusal(Reply.detail(400, "That account no longer exists."))
        mailed.used = true
        val isNew = !account.verified
        account.verified = true
        Reply.json(
            SignedIn(
                token = state.newToken(account.id),
                name = account.displayName ?: account.username,
                email = account.email,
                accountId = account.id,
                isNew = isNew,
                logbookConnected = account.logbookConnected,
            ),
        )
    }

    routes.add("GET", "/v1/me") { call -> Reply.json(profileOf(call.me)) }

    routes.add("PUT", "/v1/me") { call ->
        val patch = call.read<MePatch>()
        val me = call.me
        patch.displayName?.let { me.displayName = it.trim().ifEmpty { null } }
        patch.leaderboardOptOut?.let { me.leaderboardOptOut = it }
        patch.clubSpeedOptOut?.let { me.clubSpeedOptOut = it }
        patch.clubParticipationOptOut?.let { me.clubParticipationOptOut = it }
        patch.officialCatalogueOptOut?.let { me.officialCatalogueOptOut = it }
        patch.metricDisplay?.let { me.metricDisplay = it }
        patch.pb5kByErg?.forEach { (erg, seconds) ->
            if (seconds <= 0) me.pb5kByErg.remove(erg) else me.pb5kByErg[erg] = seconds
        }
        Reply.json(profileOf(me))
    }

    routes.add("POST", "/v1/me/hr-consent") { call ->
        val me = call.me
        if (me.hrConsentSince == null) me.hrConsentSince = state.stamp()
        Reply.json(profileOf(me))
    }

    // Withdrawing consent also erases the heart rate the server holds for the account.
    routes.add("DELETE", "/v1/me/hr-consent") { call ->
        val me = call.me
        me.hrConsentSince = null
        state.sessions.values.filter { it.owner == me.id }.forEach { held ->
            held.upload = held.upload.copy(avgHrBpm = null, maxHrBpm = null, recording = held.upload.recording.strippedOfHeartRate())
        }
        Reply.json(profileOf(me))
    }

    routes.add("POST", "/v1/account/delete") { call ->
        val body = call.read<DeleteAccountBody>()
        val me = call.me
        if (normalEmail(body.confirmEmail) != me.email) {
            throw Refusal(Reply.detail(400, "That email doesn't match this account."))
        }
        state.deleteAccount(me)
        Reply.noContent
    }
}

fun profileOf(account: Account): MeProfile = MeProfile(
    username = account.username,
    displayName = account.displayName,
    name = account.displayName ?: account.username,
    email = account.email,
    accountId = account.id,
    logbookConnected = account.logbookConnected,
    logbooksConnected = if (account.logbookConnected) listOf("production") else emptyList(),
    leaderboardOptOut = account.leaderboardOptOut,
    clubSpeedOptOut = account.clubSpeedOptOut,
    clubParticipationOptOut = account.clubParticipationOptOut,
    officialCatalogueOptOut = account.officialCatalogueOptOut,
    hrConsentSince = account.hrConsentSince?.let(DateTimeFormatter.ISO_INSTANT::format),
    pb5kByErg = account.pb5kByErg.toMap(),
    metricDisplay = account.metricDisplay,
)

private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")
