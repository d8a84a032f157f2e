// A replacement of the app's backend for local runs and tests: the club endpoints a member calls
// (my clubs and asks, joining by code, invite or request, leaving, the club's detail, activity,
// workouts, boards, results, series and the links' doors), the helpers the admin endpoints share
// (ClubAdminRoutes), the catalogue (my clubs' open workouts, the official club's programme) and the
// plain way to make a club: StubBackend.createClub / POST /stub/clubs (official: true for the
// official club).
// Boards are computed from the sessions rowed: a club workout's board ranks its members' best
// sessions of that workout.
package app.zenmerex.stubs.backend

import app.zenmerex.android.domain.DomainJson
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.WorkoutScoring
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.AskResult
import app.zenmerex.android.sync.BoardRow
import app.zenmerex.android.sync.ClubActivity
import app.zenmerex.android.sync.ClubCodeLink
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubInviteLink
import app.zenmerex.android.sync.ClubMember
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.ClubWorkoutLink
import app.zenmerex.android.sync.ClubWorkoutResults
import app.zenmerex.android.sync.InviteRedeemed
import app.zenmerex.android.sync.JoinClubBody
import app.zenmerex.android.sync.JoinClubResult
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.MyResult
import app.zenmerex.android.sync.PendingAsk
import app.zenmerex.android.sync.SeriesBoard
import app.zenmerex.android.sync.SeriesPlacement
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.sync.WorkoutHistory
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun clubRoutes(routes: Routes, state: BackendState) {
    // ── Making a club (outside the app): {"name", "admin_email", "official"?} → {"club_id", "code"} ──
    routes.add("POST", "/stub/clubs", signedIn = false) { call ->
        val body = Json.parseToJsonElement(call.text.ifBlank { "{}" }).jsonObject
        val name = body["name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        val email = body["admin_email"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        if (name.isEmpty() || !email.contains('@')) throw Refusal(Reply.detail(422, "A club needs a name and an admin_email."))
        val club = createClubFor(state, name, email, body["official"]?.jsonPrimitive?.booleanOrNull ?: false)
        Reply.element(
            buildJsonObject {
                put("club_id", JsonPrimitive(club.id.toString()))
                put("code", JsonPrimitive(club.code))
            },
            201,
        )
    }

    routes.add("GET", "/v1/clubs") { call ->
        val me = call.me
        Reply.json(state.clubs.values.filter { it.members[me.id] != null }.sortedBy { it.name.lowercase() }.map { clubSummaryOf(state, it, me) })
    }

    routes.add("GET", "/v1/clubs/asks") { call ->
        val me = call.me
        Reply.json(
            state.joinRequests.values.filter { it.accountId == me.id && it.state == "pending" }
                .mapNotNull { ask -> state.clubs[ask.clubId]?.let { PendingAsk(it.id, it.name) } },
        )
    }

    routes.add("POST", "/v1/clubs/join") { call ->
        val me = call.me
        val club = state.clubByCode(call.read<JoinClubBody>().code) ?: throw Refusal(Reply.detail(404, "No club has that code."))
        val status = joinOrAsk(state, club, me, null)
        Reply.json(JoinClubResult(status, clubSummaryOf(state, club, me)))
    }

    routes.add("POST", "/v1/clubs/{clubId}/ask") { call ->
        val club = state.clubs[call.uuid("clubId")] ?: throw Refusal(Reply.detail(404, "Club not found."))
        val message = runCatching { Json.parseToJsonElement(call.text).jsonObject["message"]?.jsonPrimitive?.contentOrNull }.getOrNull()
        Reply.json(AskResult(joinOrAsk(state, club, call.me, message)))
    }

    routes.add("GET", "/v1/club-codes/{code}") { call ->
        val me = call.me
        val club = state.clubByCode(call.params.getValue("code")) ?: throw Refusal(Reply.detail(404, "No club has that code."))
        Reply.json(ClubCodeLink(club.id, club.name, membershipOf(state, club, me), club.autoApprove))
    }

    routes.add("GET", "/v1/invites/{token}") { call ->
        val me = call.me
        val invite = state.clubInvites.values.firstOrNull { it.token == call.params.getValue("token") }
            ?: return@add Reply.json(ClubInviteLink(state = "unknown"))
        val club = state.clubs[invite.clubId] ?: return@add Reply.json(ClubInviteLink(state = "unknown"))
        Reply.json(
            ClubInviteLink(
                state = inviteState(invite),
                clubId = club.id,
                clubName = club.name,
                inviterName = nameOf(state, invite.createdBy),
                alreadyAMember = club.members[me.id] != null,
            ),
        )
    }

    routes.add("POST", "/v1/invites/{token}/redeem") { call ->
        val me = call.me
        val invite = state.clubInvites.values.firstOrNull { it.token == call.params.getValue("token") }
            ?: throw Refusal(Reply.detail(404, "This invite link doesn’t lead anywhere."))
        val club = state.clubs[invite.clubId] ?: throw Refusal(Reply.detail(404, "This invite link doesn’t lead anywhere."))
        if (club.members[me.id] == null) {
            if (inviteState(invite) != "open") throw Refusal(Reply.detail(410, "That invite can’t be used any more."))
            admit(state, club, me.id)
            invite.state = "redeemed"
            invite.redeemedBy = me.id
        }
        Reply.json(InviteRedeemed(club.id, club.name))
    }

    routes.add("POST", "/v1/clubs/{clubId}/leave") { call ->
        val club = myClub(state, call)
        club.members.remove(call.me.id)
        club.former += call.me.id
        Reply.noContent
    }

    routes.add("GET", "/v1/clubs/{clubId}") { call ->
        val me = call.me
        val club = myClub(state, call)
        val mine = club.members.getValue(me.id)
        Reply.json(
            ClubDetail(
                id = club.id,
                name = club.name,
                role = mine.role,
                memberCount = club.members.size,
                isAdmin = club.isAdmin(me.id),
                isOwner = mine.isOwner,
                joinCode = club.code.takeIf { club.isAdmin(me.id) },
                members = club.members.values.map { m ->
                    ClubMember(memberUuidOf(m.accountId), nameOf(state, m.accountId), m.role, m.isOwner, m.accountId == me.id)
                },
                brandColour = club.brandColour,
                hasImage = club.image != null,
                imageVersion = club.imageVersion.takeIf { club.image != null }?.toString(),
                ergTypeRaw = club.ergType?.raw,
                timeZone = club.timeZone,
                joinedAt = mine.joinedAt,
                clubLink = "${state.baseUrl}/c/${club.code}",
                autoApproveRequests = club.autoApprove,
            ),
        )
    }

    routes.add("GET", "/v1/clubs/{clubId}/activity") { call ->
        val club = myClub(state, call)
        Reply.json(activityOf(state, club, call.me, call.query["limit"]?.toIntOrNull() ?: 20))
    }

    routes.add("GET", "/v1/clubs/{clubId}/workouts") { call ->
        val me = call.me
        val club = myClub(state, call)
        val hidden = call.query["include_hidden"] == "true" && club.isAdmin(me.id)
        Reply.json(
            state.clubWorkouts.values
                .filter { it.clubId == club.id && !it.deleted && (hidden || !it.hidden) }
                .sortedByDescending { it.createdAt }
                .map { clubWorkoutItemOf(state, it, me) },
        )
    }

    routes.add("GET", "/v1/clubs/{clubId}/workouts/{workoutId}/leaderboard") { call ->
        val (club, workout) = workoutOfClub(state, call)
        Reply.json(boardOf(state, club, workout, call.me).map { it.entry })
    }

    routes.add("GET", "/v1/clubs/{clubId}/workouts/{workoutId}/results") { call ->
        val (club, workout) = workoutOfClub(state, call)
        val board = boardOf(state, club, workout, call.me)
        val metric = metricOf(workout)
        Reply.json(
            ClubWorkoutResults(
                options = listOf(ClubWorkoutResults.Option("all", "Everyone")),
                picked = "all",
                metricLabel = metric.label,
                columns = listOf(ClubWorkoutResults.Column(workout.title)),
                rows = board.map { row ->
                    ClubWorkoutResults.Row(
                        name = row.entry.username,
                        place = row.entry.rank,
                        total = row.entry.valueStr,
                        isMe = row.entry.isMe,
                        cells = listOf(ClubWorkoutResults.Cell(state = "done", total = row.entry.valueStr, place = row.entry.rank, best = row.entry.rank == 1)),
                    )
                },
            ),
        )
    }

    routes.add("GET", "/v1/clubs/{clubId}/workouts/{workoutId}/history") { call ->
        val (_, workout) = workoutOfClub(state, call)
        val metric = metricOf(workout)
        val mine = rowedFor(state, workout).filter { it.owner == call.me.id }
        val best = mine.minByOrNull { metric.order(it) }
        Reply.json(
            WorkoutHistory(
                attempts = mine.sortedByDescending { it.at }.map { r ->
                    WorkoutAttempt(
                        sessionId = r.session.upload.id.toString(),
                        startedAt = r.at,
                        metric = metric.raw,
                        value = metric.value(r),
                        label = metric.text(r),
                        isPb = r === best,
                        avgWatts = r.watts,
                        timezone = r.session.upload.timezone,
                    )
                },
            ),
        )
    }

    routes.add("GET", "/v1/club-workouts/{workoutId}/link") { call ->
        val me = call.me
        val workout = state.clubWorkouts[call.uuid("workoutId")]?.takeIf { !it.deleted }
            ?: throw Refusal(Reply.detail(404, "Workout not found."))
        val club = state.clubs[workout.clubId] ?: throw Refusal(Reply.detail(404, "Workout not found."))
        Reply.json(
            ClubWorkoutLink(
                clubId = club.id,
                clubName = club.name,
                workoutId = workout.id,
                workoutTitle = workout.title,
                membership = membershipOf(state, club, me),
                autoApproves = club.autoApprove,
                url = "${state.baseUrl}/cw/${workout.id}",
            ),
        )
    }

    routes.add("GET", "/v1/clubs/{clubId}/series") { call ->
        val me = call.me
        val club = myClub(state, call)
        val archived = call.query["include_archived"] == "true"
        Reply.json(
            state.clubSeries.values.filter { it.clubId == club.id && (archived || !it.archived) }
                .sortedBy { it.createdAt }
                .map { seriesSummaryOf(state, it, me) },
        )
    }

    routes.add("GET", "/v1/clubs/{clubId}/series/{seriesId}/board") { call ->
        val me = call.me
        val club = myClub(state, call)
        val series = state.clubSeries[call.uuid("seriesId")]?.takeIf { it.clubId == club.id }
            ?: throw Refusal(Reply.detail(404, "Series not found."))
        Reply.json(SeriesBoard(seriesSummaryOf(state, series, me), seriesRowsOf(state, club, series, me)))
    }

    // ── The catalogue ──
    // My clubs' workouts whose window is open now, each with its club beside it.
    routes.add("GET", "/v1/catalogue/open") { call ->
        val me = call.me
        val open = state.clubWorkouts.values
            .filter { !it.deleted && !it.hidden && state.clubs[it.clubId]?.members?.get(me.id) != null }
            .sortedByDescending { it.createdAt }
            .map { state.clubs.getValue(it.clubId) to clubWorkoutItemOf(state, it, me) }
            .filter { (_, item) -> item.stateRaw == "open" }
        Reply.element(JsonArray(open.map { (club, item) -> openWorkoutOf(club, item) }), 200)
    }

    // The official club's workouts, unless the account opted out of the official programme.
    routes.add("GET", "/v1/catalogue/official") { call ->
        val me = call.me
        val programme = state.clubWorkouts.values
            .filter { !me.officialCatalogueOptOut && !it.deleted && !it.hidden && state.clubs[it.clubId]?.official == true }
            .sortedBy { it.createdAt }
        Reply.json(programme.map { clubWorkoutItemOf(state, it, me) })
    }
}

/** An open workout as the catalogue sends it: the workout item with its club's name, id and looks and its done count. */
private fun openWorkoutOf(club: HeldClub, item: ClubWorkoutItem): JsonObject = JsonObject(
    DomainJson.json.encodeToJsonElement(ClubWorkoutItem.serializer(), item).jsonObject + mapOf(
        "source" to JsonPrimitive(club.name),
        "club_id" to JsonPrimitive(club.id.toString()),
        "done" to JsonPrimitive(item.doneCount ?: 0),
        "brand_colour" to JsonPrimitive(club.brandColour),
        "club_has_image" to JsonPrimitive(club.image != null),
        "image_version" to JsonPrimitive(club.imageVersion.takeIf { club.image != null }?.toString()),
    ),
)

// ── Making a club ─────────────────────────────────────────────────────────

/** Makes a club named [name] whose owner (an admin) is the account of [adminEmail], made when new; [official] marks the official club. */
fun createClubFor(state: BackendState, name: String, adminEmail: String, official: Boolean = false): HeldClub {
    val admin = state.accountByEmail(adminEmail) ?: state.newAccount(adminEmail)
    return state.newClub(name, admin).also { it.official = official }
}

// ── Helpers the club routes share (ClubAdminRoutes calls them too) ────────

/** The id a club shows for a member account (ClubMember.user_id, the members paths' {userId}). */
fun memberUuidOf(accountId: Int): UUID = UUID(0x5a52_0000_0000_0000L, accountId.toLong())

/** The club of the path; 404 unless the caller is a member. */
fun myClub(state: BackendState, call: Call): HeldClub =
    state.clubs[call.uuid("clubId")]?.takeIf { it.members[call.me.id] != null }
        ?: throw Refusal(Reply.detail(404, "Club not found."))

/** The club of the path; 404 unless the caller is a member, 403 unless an admin. */
fun adminClub(state: BackendState, call: Call): HeldClub {
    val club = myClub(state, call)
    if (!club.isAdmin(call.me.id)) throw Refusal(Reply.detail(403, "Only the club’s admins can do that."))
    return club
}

fun clubSummaryOf(state: BackendState, club: HeldClub, me: Account): ClubSummary = ClubSummary(
    id = club.id,
    name = club.name,
    role = club.roleOf(me.id) ?: "none",
    memberCount = club.members.size,
    brandColour = club.brandColour,
    hasImage = club.image != null,
    imageVersion = club.imageVersion.takeIf { club.image != null }?.toString(),
    ergTypeRaw = club.ergType?.raw,
    timeZone = club.timeZone,
)

/** The club workout as [me] sees it: its plan, its places in series, its window, my result and the turnout. */
fun clubWorkoutItemOf(state: BackendState, w: HeldClubWorkout, me: Account): ClubWorkoutItem {
    val club = state.clubs.getValue(w.clubId)
    val now = Instant.now()
    val places = state.clubSeries.values.filter { it.clubId == club.id && w.id in it.workoutIds }.sortedBy { it.createdAt }
    val placements = places.map { s ->
        val (opens, closes) = windowOf(club, s, w.id)
        SeriesPlacement(
            seriesId = s.id,
            seriesName = s.name,
            position = s.workoutIds.indexOf(w.id) + 1,
            placeCount = s.workoutIds.size,
            opensAt = opens,
            closesAt = closes,
            stateRaw = stateOf(opens, closes, now),
            ownDates = w.id in s.ownDates,
            archived = s.archived,
            donePercent = percentOf(doneBy(state, club, w).size, club.members.size),
        )
    }
    val first = placements.firstOrNull { !it.archived }
    val board = boardOf(state, club, w, me)
    val mine = board.firstOrNull { it.entry.isMe }
    val done = doneBy(state, club, w).size
    return ClubWorkoutItem(
        id = w.id,
        title = w.title,
        restMode = w.restMode,
        ergType = w.ergType,
        blocks = w.blocks,
        seriesName = first?.seriesName,
        available = w.onItsOwn || placements.any { it.stateRaw == "open" },
        isOfficial = club.official,
        description = w.description,
        doneCount = done,
        effortCount = rowedFor(state, w).count { it.owner in club.members },
        seriesId = first?.seriesId,
        seriesPosition = first?.position,
        seriesPlaceCount = first?.placeCount,
        opensAt = first?.opensAt,
        closesAt = first?.closesAt,
        stateRaw = first?.stateRaw ?: "always",
        ownDates = first?.ownDates ?: false,
        donePercent = percentOf(done, club.members.size),
        onItsOwnRaw = w.onItsOwn,
        series = placements,
        myResult = mine?.let { MyResult(true, it.entry.rank, it.entry.value, it.entry.metric, it.entry.valueStr, it.result.session.upload.id, it.result.at) }
            ?: MyResult(done = false),
        hidden = w.hidden,
        timeZone = club.timeZone,
    )
}

/** The series as [me] sees it: its schedule, what is open now and next, and my progress. */
fun seriesSummaryOf(state: BackendState, s: HeldSeries, me: Account): SeriesSummary {
    val club = state.clubs.getValue(s.clubId)
    val now = Instant.now()
    val workouts = s.workoutIds.mapNotNull { state.clubWorkouts[it] }.filter { !it.deleted }
    val windows = workouts.associate { it.id to windowOf(club, s, it.id) }
    val opened = workouts.filter { windows.getValue(it.id).first?.isAfter(now) != true }
    val current = workouts.filter { stateOf(windows.getValue(it.id).first, windows.getValue(it.id).second, now) == "open" }
    val next = workouts.mapNotNull { w -> windows.getValue(w.id).first?.takeIf { it.isAfter(now) }?.let { w to it } }.minByOrNull { it.second }
    val rows = seriesRowsOf(state, club, s, me)
    val mine = rows.firstOrNull { it.isMe }
    val zone = zoneOf(club)
    return SeriesSummary(
        id = s.id,
        name = s.name,
        description = s.description,
        workoutCount = workouts.size,
        done = mine?.completed ?: 0,
        clubAverage = if (rows.isEmpty() || workouts.isEmpty()) 0 else rows.sumOf { it.percent } / club.members.size.coerceAtLeast(1),
        myRank = mine?.rank,
        releaseModeRaw = s.releaseMode,
        opensAt = if (s.releaseMode == "custom") s.opensOn?.atStartOfDay(zone)?.toInstant() else windows.values.mapNotNull { it.first }.minOrNull(),
        closesAt = if (s.releaseMode == "custom") s.closesOn?.plusDays(1)?.atStartOfDay(zone)?.toInstant() else windows.values.mapNotNull { it.second }.maxOrNull(),
        placeCount = workouts.size,
        openedCount = opened.size,
        doneSoFar = mine?.completedOpened,
        currentWorkoutIds = current.map { it.id },
        nextWorkoutId = next?.first?.id,
        nextOpensAt = next?.second,
        firstOpensOn = s.firstOpensOn?.toString(),
        cadenceDays = s.cadenceDays,
        openDays = s.openDays,
        archived = s.archived,
        canDelete = workouts.none { doneBy(state, club, it).isNotEmpty() },
        canSwitchToSequence = workouts.none { doneBy(state, club, it).isNotEmpty() },
    )
}

// ── Results and boards ────────────────────────────────────────────────────

/** One session that rowed a club workout: whose, when, and its time, distance and power. */
private class RowedResult(val owner: Int, val session: HeldSession, val at: Instant, val seconds: Double, val metres: Double, val watts: Int?)

/** Every session that rowed [w] (as its workout or as one of its performed workouts) since it last started counting. */
private fun rowedFor(state: BackendState, w: HeldClubWorkout): List<RowedResult> =
    state.sessions.values.mapNotNull { held ->
        val upload = held.upload
        val run = upload.performedWorkouts.firstOrNull { it.templateId == w.id }
        if (run == null && upload.templateId != w.id) return@mapNotNull null
        val at = run?.startedAt ?: upload.startedAt
        if (at.isBefore(w.countsFrom)) return@mapNotNull null
        val seconds = run?.let { (it.endedAt.toEpochMilli() - it.startedAt.toEpochMilli()) / 1000.0 }?.takeIf { it > 0 } ?: upload.elapsedSeconds
        RowedResult(held.owner, held, at, seconds, upload.distanceMeters, upload.avgPowerWatts)
    }

/** How a workout's results are ranked: time (lower wins), distance or power (higher wins). */
private enum class BoardMetric(val raw: String, val label: String) {
    Time("time", "time"), Distance("distance", "metres"), Power("power", "average watts");

    fun value(r: RowedResult): Double = when (this) {
        Time -> r.seconds
        Distance -> r.metres
        Power -> (r.watts ?: 0).toDouble()
    }

    /** Smaller is better. */
    fun order(r: RowedResult): Double = if (this == Time) value(r) else -value(r)

    fun text(r: RowedResult): String = when (this) {
        Time -> LiveFormat.hms(r.seconds)
        Distance -> "${r.metres.toInt()} m"
        Power -> "${r.watts ?: 0} W"
    }
}

private fun metricOf(w: HeldClubWorkout): BoardMetric {
    val template = WorkoutTemplate(w.id, w.title, w.blocks, w.createdAt, w.createdAt, w.restMode, w.ergType ?: app.zenmerex.android.domain.ErgType.Rower)
    return when (WorkoutScoring.metric(template)) {
        WorkoutScoring.Metric.Time -> BoardMetric.Time
        WorkoutScoring.Metric.Distance -> BoardMetric.Distance
        WorkoutScoring.Metric.AverageWatts -> BoardMetric.Power
    }
}

private class BoardLine(val entry: LeaderEntry, val result: RowedResult)

/** The workout's board: each member's (and former member's; on the official club, anyone's) best result, best first, ranked. */
private fun boardOf(state: BackendState, club: HeldClub, w: HeldClubWorkout, me: Account): List<BoardLine> {
    val metric = metricOf(w)
    val best = rowedFor(state, w)
        .filter { club.official || it.owner in club.members || it.owner in club.former }
        .groupBy { it.owner }
        .mapValues { (_, results) -> results.minBy { metric.order(it) } }
        .values.sortedWith(compareBy<RowedResult> { metric.order(it) }.thenBy { it.at })
    return best.mapIndexed { i, r ->
        BoardLine(
            LeaderEntry(
                rank = i + 1,
                username = nameOf(state, r.owner),
                valueStr = metric.text(r),
                isMe = r.owner == me.id,
                isFormer = !club.official && r.owner !in club.members,
                averageWatts = r.watts,
                achievedAt = r.at,
                value = metric.value(r),
                metric = metric.raw,
            ),
            r,
        )
    }
}

/** The members (on the official club, the accounts) who have rowed [w]. */
private fun doneBy(state: BackendState, club: HeldClub, w: HeldClubWorkout): Set<Int> =
    rowedFor(state, w).map { it.owner }.filter { club.official || it in club.members }.toSet()

/** The series board: each member who has done any of its workouts, by how many. */
private fun seriesRowsOf(state: BackendState, club: HeldClub, s: HeldSeries, me: Account): List<BoardRow> {
    val now = Instant.now()
    val workouts = s.workoutIds.mapNotNull { state.clubWorkouts[it] }.filter { !it.deleted }
    val openedIds = workouts.filter { windowOf(club, s, it.id).first?.isAfter(now) != true }.map { it.id }.toSet()
    val doneByMember = mutableMapOf<Int, MutableSet<UUID>>()
    workouts.forEach { w -> doneBy(state, club, w).forEach { doneByMember.getOrPut(it) { mutableSetOf() } += w.id } }
    return doneByMember.entries
        .sortedWith(compareByDescending<Map.Entry<Int, MutableSet<UUID>>> { it.value.size }.thenBy { nameOf(state, it.key).lowercase() })
        .mapIndexed { i, (owner, done) ->
            BoardRow(
                rank = i + 1,
                name = nameOf(state, owner),
                completed = done.size,
                total = workouts.size,
                percent = percentOf(done.size, workouts.size) ?: 0,
                isMe = owner == me.id,
                completedOpened = done.count { it in openedIds },
                opened = openedIds.size,
            )
        }
}

/** The club's week (Monday to Sunday in its zone), its latest results and the week's top rowers. */
private fun activityOf(state: BackendState, club: HeldClub, me: Account, limit: Int): ClubActivity {
    val zone = zoneOf(club)
    val today = Instant.now().atZone(zone).toLocalDate()
    val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val weekStart = monday.atStartOfDay(zone).toInstant()
    val weekEnd = monday.plusDays(7).atStartOfDay(zone).toInstant()
    val results = state.clubWorkouts.values.filter { it.clubId == club.id && !it.deleted }
        .flatMap { w -> rowedFor(state, w).filter { it.owner in club.members }.map { w to it } }
    val week = results.filter { (_, r) -> !r.at.isBefore(weekStart) && r.at.isBefore(weekEnd) }
    val feed = results.sortedByDescending { it.second.at }.take(limit).map { (w, r) ->
        val metric = metricOf(w)
        ClubActivity.FeedItem(
            sessionId = r.session.upload.id,
            workoutId = w.id,
            workoutTitle = w.title,
            rowedAt = r.at,
            value = metric.value(r),
            metric = metric.raw,
            valueStr = metric.text(r),
            name = nameOf(state, r.owner),
        )
    }
    val top = week.groupBy { it.second.owner }.map { (owner, rows) ->
        val seconds = rows.sumOf { it.second.seconds }.toInt()
        val metres = rows.sumOf { it.second.metres }.toInt()
        val watts = rows.mapNotNull { it.second.watts }.takeIf { it.isNotEmpty() }?.average()?.toInt()
        ClubActivity.TopRow(
            userId = memberUuidOf(owner),
            name = nameOf(state, owner),
            avgWatts = watts,
            seconds = seconds,
            meters = metres,
            sessions = rows.size,
            wattsStr = watts?.let { "$it W" } ?: "—",
            timeStr = LiveFormat.hms(seconds),
            metersStr = "$metres m",
            isMe = owner == me.id,
        )
    }.sortedByDescending { it.meters }
    return ClubActivity(
        timeZone = club.timeZone,
        week = ClubActivity.Week(
            startsOn = monday.toString(),
            endsOn = monday.plusDays(6).toString(),
            rowed = week.map { it.second.owner }.toSet().size,
            sessions = week.size,
            meters = week.sumOf { it.second.metres }.toInt(),
        ),
        feed = feed,
        top = top,
    )
}

// ── Membership ────────────────────────────────────────────────────────────

/** Joins [me] to [club] when it admits at once, else files (or keeps) a request: joined, already_a_member or pending. */
private fun joinOrAsk(state: BackendState, club: HeldClub, me: Account, message: String?): String {
    if (club.members[me.id] != null) return "already_a_member"
    if (club.autoApprove) {
        admit(state, club, me.id)
        return "joined"
    }
    if (state.joinRequests.values.none { it.clubId == club.id && it.accountId == me.id && it.state == "pending" }) {
        val request = HeldJoinRequest(UUID.randomUUID(), club.id, me.id, message, state.stamp())
        state.joinRequests[request.id] = request
    }
    return "pending"
}

/** Makes [accountId] a member of [club]; a pending request of theirs is settled as approved. */
private fun admit(state: BackendState, club: HeldClub, accountId: Int) {
    club.members[accountId] = ClubMembership(accountId, "member", state.stamp())
    club.former -= accountId
    state.joinRequests.values.filter { it.clubId == club.id && it.accountId == accountId && it.state == "pending" }
        .forEach { it.state = "approved" }
}

/** member, pending (a request waits) or none. */
private fun membershipOf(state: BackendState, club: HeldClub, me: Account): String = when {
    club.members[me.id] != null -> "member"
    state.joinRequests.values.any { it.clubId == club.id && it.accountId == me.id && it.state == "pending" } -> "pending"
    else -> "none"
}

/** The invite's state, an open invite past its end reading expired. */
private fun inviteState(invite: HeldInvite): String =
    if (invite.state == "open" && !Instant.now().isBefore(invite.expiresAt)) "expired" else invite.state

/** The club workout of the path in the club of the path; 404 unless the caller is a member or it is the official club. */
private fun workoutOfClub(state: BackendState, call: Call): Pair<HeldClub, HeldClubWorkout> {
    val club = state.clubs[call.uuid("clubId")]?.takeIf { it.official } ?: myClub(state, call)
    val workout = state.clubWorkouts[call.uuid("workoutId")]?.takeIf { it.clubId == club.id && !it.deleted }
        ?: throw Refusal(Reply.detail(404, "Workout not found."))
    return club to workout
}

/** open, upcoming or closed for a window (a null side open-ended). */
private fun stateOf(opens: Instant?, closes: Instant?, now: Instant): String = when {
    opens != null && now.isBefore(opens) -> "upcoming"
    closes != null && !now.isBefore(closes) -> "closed"
    else -> "open"
}

private fun percentOf(part: Int, whole: Int): Int? = if (whole <= 0) null else part * 100 / whole

private fun zoneOf(club: HeldClub): ZoneId = runCatching { ZoneId.of(club.timeZone) }.getOrDefault(ZoneId.of("Europe/Stockholm"))

/** The name a club shows for an account. */
private fun nameOf(state: BackendState, accountId: Int): String =
    state.accounts[accountId]?.let { it.displayName ?: it.username } ?: "A former member"
