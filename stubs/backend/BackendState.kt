// A replacement of the app's backend for local runs and tests: the data it keeps in memory
// (accounts, sign-in codes, tokens, profiles, sessions, templates with their versions, shares,
// diagnostics). Every access happens while holding the BackendState's lock.
package app.zenmerex.stubs.backend

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.sync.DiagnosticsUpload
import app.zenmerex.android.sync.SessionUpload
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

class Account(val id: Int, val email: String) {
    var verified = false
    var displayName: String? = null
    var leaderboardOptOut = false
    var clubSpeedOptOut = false
    var clubParticipationOptOut = false
    var officialCatalogueOptOut = false
    var hrConsentSince: Instant? = null
    val pb5kByErg = sortedMapOf<String, Int>()
    var metricDisplay: String? = null
    var logbookConnected = false
    /** The app's callback scheme, from its last sign-in request. */
    var scheme = "zenmerex"
    var guidePlatforms: String? = null
    var guideArrived: String? = null
    var guideTestSent = false

    val username: String get() = email.substringBefore('@')
}

/** A sign-in code mailed to an address, and the link mailed with it. */
class MailedCode(val accountId: Int, val code: String, val link: String, val expiresAt: Instant) {
    var used = false
}

/** A session as uploaded, with the version of each template it rowed that it counts against. */
class HeldSession(val owner: Int, var upload: SessionUpload, val templateVersions: Map<UUID, Int>)

/** A template as saved, with its version number and the earlier versions. */
class HeldTemplate(
    val id: UUID,
    val owner: Int,
    var title: String,
    var blocks: List<Block>,
    var restMode: RestMode,
    var ergType: ErgType,
    var description: String?,
    val createdAt: Instant,
    var updatedAt: Instant,
) {
    var version = 1
    /** The template as it was before each new version, oldest first. */
    val history = mutableListOf<TemplateVersion>()
}

class TemplateVersion(val version: Int, val title: String, val blocks: List<Block>, val ergType: ErgType, val until: Instant)

class ReceivedDiagnostics(val accountId: Int, val receivedAt: Instant, val upload: DiagnosticsUpload)

class BackendState {
    var baseUrl = ""
    val accounts = mutableMapOf<Int, Account>()
    val tokens = mutableMapOf<String, Int>()
    /** The last code mailed to each (normalised) email. */
    val mailed = mutableMapOf<String, MailedCode>()
    val sessions = mutableMapOf<UUID, HeldSession>()
    /** Session ids deleted on the server, by the account that deleted them. */
    val deletedSessions = mutableMapOf<UUID, Int>()
    val templates = mutableMapOf<UUID, HeldTemplate>()
    /** Template ids deleted on the server, by the account that deleted them. */
    val deletedTemplates = mutableMapOf<UUID, Int>()
    /** Share code to template id. */
    val shares = mutableMapOf<String, UUID>()
    val diagnostics = mutableListOf<ReceivedDiagnostics>()
    /** One-time codes of web links and of Logbook connect pages, to the account they were made for. */
    val pageCodes = mutableMapOf<String, Int>()
    // ── Library (LibraryRoutes) ──
    /** Each account's Concept2 Logbook results, as its Logbook holds them. */
    val logbookResults = mutableMapOf<Int, MutableList<LogbookResult>>()
    /** Past results imported into each account's workouts. */
    val importedResults = mutableMapOf<Int, MutableList<ImportedResult>>()
    // ── Import (ImportRoutes) ──
    /** The sessions each account's Logbook stand-in has received. */
    val logbookReceived = mutableMapOf<Int, MutableSet<UUID>>()
    /** Each account's Logbook groups renamed by a group import: group key to the workout's title. */
    val logbookTitles = mutableMapOf<Int, MutableMap<String, String>>()
    private var nextAccountId = 1
    private val random = SecureRandom()

    fun accountByEmail(email: String): Account? = accounts.values.firstOrNull { it.email == normalEmail(email) }

    fun newAccount(email: String): Account = Account(nextAccountId++, normalEmail(email)).also { accounts[it.id] = it }

    fun newToken(accountId: Int): String = randomText(32).also { tokens[it] = accountId }

    fun randomText(length: Int, alphabet: String = "abcdefghijklmnopqrstuvwxyz0123456789"): String =
        String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

    fun randomDigits(length: Int): String = randomText(length, "0123456789")

    /** Now, in milliseconds, and after [previous] when given (so every save moves a stamp on). */
    fun stamp(previous: Instant? = null): Instant {
        val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        return if (previous != null && !now.isAfter(previous)) previous.plusMillis(1) else now
    }

    /** Removes an account and everything it holds. */
    fun deleteAccount(account: Account) {
        accounts.remove(account.id)
        tokens.values.removeAll { it == account.id }
        mailed.values.removeAll { it.accountId == account.id }
        sessions.values.removeAll { it.owner == account.id }
        val gone = templates.values.filter { it.owner == account.id }.map { it.id }.toSet()
        templates.keys.removeAll(gone)
        shares.values.removeAll { it in gone }
        deletedSessions.values.removeAll { it == account.id }
        deletedTemplates.values.removeAll { it == account.id }
        pageCodes.values.removeAll { it == account.id }
        logbookResults.remove(account.id)
        importedResults.remove(account.id)
    }
}

/** A result in a Concept2 Logbook: when, how long, how far, on which erg, under which workout name. */
class LogbookResult(
    val id: Int,
    val startedAt: Instant,
    val seconds: Double,
    val metres: Double,
    val ergType: ErgType,
    val workoutName: String,
)

/** A past result imported into a workout's history: from the Logbook ([logbookId]) or a screenshot. */
class ImportedResult(
    val templateId: UUID,
    val logbookId: Int?,
    val startedAt: Instant,
    val seconds: Double,
    val metres: Double,
    /** The workout's version when the result was imported. */
    val version: Int,
)
