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
    // ── Clubs (ClubRoutes, ClubAdminRoutes) ──
    val clubs = mutableMapOf<UUID, HeldClub>()
    /** Club workouts of all clubs, by workout id. */
    val clubWorkouts = mutableMapOf<UUID, HeldClubWorkout>()
    /** Series of all clubs, by series id. */
    val clubSeries = mutableMapOf<UUID, HeldSeries>()
    /** Join requests of all clubs, by request id. */
    val joinRequests = mutableMapOf<UUID, HeldJoinRequest>()
    /** Invites of all clubs, by invite id. */
    val clubInvites = mutableMapOf<UUID, HeldInvite>()
    // ── Club admin (ClubAdminRoutes) ──
    /** Each club's change history, oldest first. */
    val clubChanges = mutableMapOf<UUID, MutableList<HeldClubChange>>()
    /** Live events of club workouts, by event id. */
    val liveEvents = mutableMapOf<UUID, HeldLiveEvent>()

    fun clubByCode(code: String): HeldClub? = clubs.values.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) }

    /** A fresh club code, ROW-XXXX, unused by any club. */
    fun newClubCode(): String {
        while (true) {
            val code = "ROW-" + randomText(4, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789")
            if (clubByCode(code) == null) return code
        }
    }

    /** Makes a club named [name] with [owner] as its owner (an admin), and returns it. */
    fun newClub(name: String, owner: Account): HeldClub =
        HeldClub(UUID.randomUUID(), name.trim(), newClubCode(), stamp()).also { club ->
            club.members[owner.id] = ClubMembership(owner.id, "admin", club.createdAt, isOwner = true)
            clubs[club.id] = club
        }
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

// ── Clubs (ClubRoutes, ClubAdminRoutes) ──

/** A club: its members by account id (role admin or member, the owner an admin), code, join policy and looks. */
class HeldClub(val id: UUID, var name: String, var code: String, val createdAt: Instant) {
    /** Members by account id, in the order they joined. */
    val members = linkedMapOf<Int, ClubMembership>()
    var autoApprove = false
    var brandColour: String? = null
    var ergType: ErgType? = null
    var timeZone = "Europe/Stockholm"
    var image: ByteArray? = null
    var imageVersion = 0
    var livePublishing = false
    /** The official club: its workouts are the official programme every account is offered. */
    var official = false
    /** Accounts that left or were removed (their results stay on boards as former members). */
    val former = mutableSetOf<Int>()

    fun roleOf(accountId: Int): String? = members[accountId]?.role
    fun isAdmin(accountId: Int): Boolean = roleOf(accountId) == "admin"
}

/** One member of a club: "admin" or "member"; the club's owner is an admin marked [isOwner]. */
class ClubMembership(val accountId: Int, var role: String, val joinedAt: Instant, val isOwner: Boolean = false)

/** A club workout; [deleted] ones can be restored; [hidden] ones show only to admins asking for them. */
class HeldClubWorkout(
    val id: UUID,
    val clubId: UUID,
    var title: String,
    var blocks: List<Block>,
    var restMode: RestMode,
    var ergType: ErgType?,
    var description: String?,
    val createdAt: Instant,
) {
    var deleted = false
    var hidden = false
    /** Whether it stands on its own in the club's list besides any series it is placed in. */
    var onItsOwn = true
    /** Results made before this instant don't count (a reset edit). */
    var countsFrom: Instant = Instant.EPOCH
}

/**
 * A series: an ordered list of the club's workouts ([workoutIds]) released by [releaseMode]
 * ("sequence": from [firstOpensOn] every [cadenceDays], each open [openDays]; "custom": all between
 * [opensOn] and [closesOn]). [ownDates] holds a workout's own dates (opens, closes; either null).
 */
class HeldSeries(val id: UUID, val clubId: UUID, var name: String, val createdAt: Instant) {
    var description: String? = null
    var releaseMode = "custom"
    var firstOpensOn: java.time.LocalDate? = null
    var cadenceDays: Int? = null
    var openDays: Int? = null
    var opensOn: java.time.LocalDate? = null
    var closesOn: java.time.LocalDate? = null
    var archived = false
    val workoutIds = mutableListOf<UUID>()
    val ownDates = mutableMapOf<UUID, Pair<java.time.LocalDate?, java.time.LocalDate?>>()
}

/** A request to join a club; [state] is "pending", "approved" or "declined". */
class HeldJoinRequest(val id: UUID, val clubId: UUID, val accountId: Int, val message: String?, val askedAt: Instant) {
    var state = "pending"
}

/** An invite link; [state] is "open", "redeemed" or "revoked" (open past [expiresAt] reads as expired). */
class HeldInvite(val id: UUID, val clubId: UUID, val token: String, val createdBy: Int, val expiresAt: Instant) {
    var state = "open"
    var redeemedBy: Int? = null
    var intendedName: String? = null
    var intendedEmail: String? = null
}
