// A replacement of the app's backend for local runs and tests: what a club's admins do — the club's
// settings (name, time zone, erg, colour, join policy, code, picture, deletion), members, join
// requests, invites, the change history, live events, the club's workouts and its series (schedule
// changes previewed before they are saved, placements that would drop results asking to confirm).
// Admin-only operations answer 403 to members; the club's data itself is ClubRoutes' (BackendState).
package app.zenmerex.stubs.backend

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.domain.DomainJson
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.LiveTick
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.sync.ClubHistoryEntry
import app.zenmerex.android.sync.ClubHistoryPage
import app.zenmerex.android.sync.ClubInvite
import app.zenmerex.android.sync.ClubPulse
import app.zenmerex.android.sync.ClubInviteRow
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.JoinPolicyBody
import app.zenmerex.android.sync.JoinPolicyOut
import app.zenmerex.android.sync.JoinRequest
import app.zenmerex.android.sync.LiveEventBody
import app.zenmerex.android.sync.LiveEventItem
import app.zenmerex.android.sync.LiveEvents
import app.zenmerex.android.sync.LiveOpen
import app.zenmerex.android.sync.LivePublishBody
import app.zenmerex.android.sync.LivePublishingBody
import app.zenmerex.android.sync.OnItsOwnBody
import app.zenmerex.android.sync.RenameBody
import app.zenmerex.android.sync.SchedulePreview
import app.zenmerex.android.sync.ShareWorkoutBody
import app.zenmerex.android.sync.TimeZoneBody
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** One change an admin made to a club, for its history. */
class HeldClubChange(val at: Instant, val actorName: String, val action: String, val summary: String)

/** A live event of a club workout: open from [opensAt] to [closesAt] unless [ended] early. */
class HeldLiveEvent(val id: UUID, val workoutId: UUID, val opensAt: Instant, var closesAt: Instant) {
    var ended = false
    var published = false
    /** The ticks rowers posted to it, in arrival order, with the account that posted each. */
    val ticks = mutableListOf<Pair<Int, LiveTick>>()

    fun isOpen(now: Instant): Boolean = !ended && !now.isBefore(opensAt) && now.isBefore(closesAt)
}

/** How many history entries one page holds. */
private const val HISTORY_PAGE = 20

fun clubAdminRoutes(routes: Routes, state: BackendState) {
    // ── The club's settings ──────────────────────────────────────────
    routes.add("PUT", "/v1/clubs/{clubId}/name") { call ->
        val club = adminClub(state, call)
        val name = call.read<RenameBody>().name.trim()
        if (name.isEmpty()) throw Refusal(Reply.detail(422, "A club needs a name."))
        if (name != club.name) {
            noteChange(state, club, call.me, "rename", "renamed the club “$name”.")
            club.name = name
        }
        Reply.noContent
    }

    routes.add("PUT", "/v1/clubs/{clubId}/time-zone") { call ->
        val club = adminClub(state, call)
        val asked = call.read<TimeZoneBody>().timeZone.trim()
        val zone = runCatching { ZoneId.of(asked) }.getOrNull()
            ?: throw Refusal(Reply.detail(400, "That time zone isn’t known."))
        if (zone.id != club.timeZone) {
            noteChange(state, club, call.me, "time_zone", "set the time zone to ${zone.id.replace('_', ' ')}.")
            club.timeZone = zone.id
        }
        Reply.json(TimeZoneBody(zone.id))
    }

    routes.add("PUT", "/v1/clubs/{clubId}/erg") { call ->
        val club = adminClub(state, call)
        val raw = bodyObject(call)["erg_type"]?.let { (it as? JsonPrimitive)?.contentOrNull }
        val erg = raw?.let { ErgType.fromRaw(it) ?: throw Refusal(Reply.detail(422, "Unknown erg type.")) }
        // A stated erg moves the club's workouts onto it; "any erg" leaves them as they are.
        var converted = 0
        if (erg != null) {
            state.clubWorkouts.values.filter { it.clubId == club.id && !it.deleted && it.ergType != erg }.forEach {
                it.ergType = erg
                converted += 1
            }
        }
        if (erg != club.ergType) {
            noteChange(state, club, call.me, "erg", "set the club’s erg to ${erg?.label ?: "any erg"}.")
            club.ergType = erg
        }
        Reply.element(
            buildJsonObject {
                put("erg_type", erg?.let { JsonPrimitive(it.raw) } ?: JsonNull)
                put("converted", JsonPrimitive(converted))
            },
            200,
        )
    }

    routes.add("PUT", "/v1/clubs/{clubId}/colour") { call ->
        val club = adminClub(state, call)
        val raw = bodyObject(call)["colour"]?.let { (it as? JsonPrimitive)?.contentOrNull }
        val colour = raw?.let {
            val rgb = BrandColour.rgb(it) ?: throw Refusal(Reply.detail(422, "A colour is a hex such as #0B4DA2."))
            "#%02X%02X%02X".format(rgb.r, rgb.g, rgb.b)
        }
        if (colour != club.brandColour) {
            noteChange(state, club, call.me, "colour", if (colour == null) "removed the club’s colour." else "set the club’s colour to $colour.")
            club.brandColour = colour
        }
        Reply.noContent
    }

    routes.add("PUT", "/v1/clubs/{clubId}/join-policy") { call ->
        val club = adminClub(state, call)
        val want = call.read<JoinPolicyBody>().autoApprove
        if (want != club.autoApprove) {
            noteChange(state, club, call.me, "join_policy", if (want) "let people join without asking." else "asked new members to wait for approval.")
            club.autoApprove = want
        }
        Reply.json(JoinPolicyOut(club.autoApprove))
    }

    routes.add("POST", "/v1/clubs/{clubId}/code") { call ->
        val club = adminClub(state, call)
        club.code = state.newClubCode()
        noteChange(state, club, call.me, "code", "made a new club code.")
        Reply.element(buildJsonObject { put("code", JsonPrimitive(club.code)) }, 200)
    }

    routes.add("DELETE", "/v1/clubs/{clubId}") { call ->
        val club = adminClub(state, call)
        if (club.members[call.me.id]?.isOwner != true) throw Refusal(Reply.detail(403, "Only the club’s owner can delete it."))
        val workouts = state.clubWorkouts.values.filter { it.clubId == club.id }.map { it.id }.toSet()
        state.clubWorkouts.keys.removeAll(workouts)
        state.clubSeries.values.removeAll { it.clubId == club.id }
        state.joinRequests.values.removeAll { it.clubId == club.id }
        state.clubInvites.values.removeAll { it.clubId == club.id }
        state.liveEvents.values.removeAll { it.workoutId in workouts }
        state.clubChanges.remove(club.id)
        state.clubs.remove(club.id)
        Reply.noContent
    }

    routes.add("PUT", "/v1/clubs/{clubId}/image") { call ->
        val club = adminClub(state, call)
        if (call.body.isEmpty()) throw Refusal(Reply.detail(422, "No picture sent."))
        club.image = call.body
        club.imageVersion += 1
        noteChange(state, club, call.me, "image", "changed the club’s picture.")
        Reply.noContent
    }

    routes.add("DELETE", "/v1/clubs/{clubId}/image") { call ->
        val club = adminClub(state, call)
        if (club.image != null) {
            club.image = null
            club.imageVersion += 1
            noteChange(state, club, call.me, "image", "removed the club’s picture.")
        }
        Reply.noContent
    }

    // The public picture (no sign-in), as ClubImages fetches it.
    routes.add("GET", "/clubs/{clubId}/image", signedIn = false) { call ->
        val image = state.clubs[call.uuid("clubId")]?.image ?: throw Refusal(Reply.detail(404, "No picture."))
        Reply(200, image, contentType = "image/jpeg")
    }

    // ── Members ──────────────────────────────────────────────────────
    routes.add("POST", "/v1/clubs/{clubId}/members/{userId}/promote") { call ->
        val club = adminClub(state, call)
        val member = memberOf(club, call)
        if (member.role == "member") {
            member.role = "admin"
            noteChange(state, club, call.me, "promote", "made ${nameOf(state, member.accountId)} an admin.")
        }
        Reply.noContent
    }

    routes.add("POST", "/v1/clubs/{clubId}/members/{userId}/demote") { call ->
        val club = adminClub(state, call)
        val member = memberOf(club, call)
        if (member.isOwner) throw Refusal(Reply.detail(403, "The owner stays an admin."))
        if (member.role == "admin") {
            member.role = "member"
            noteChange(state, club, call.me, "demote", "made ${nameOf(state, member.accountId)} a member.")
        }
        Reply.noContent
    }

    routes.add("DELETE", "/v1/clubs/{clubId}/members/{userId}") { call ->
        val club = adminClub(state, call)
        val member = memberOf(club, call)
        if (member.isOwner) throw Refusal(Reply.detail(403, "The owner can’t be removed."))
        club.members.remove(member.accountId)
        club.former += member.accountId
        noteChange(state, club, call.me, "remove", "removed ${nameOf(state, member.accountId)} from the club.")
        Reply.noContent
    }

    // ── Join requests ────────────────────────────────────────────────
    routes.add("GET", "/v1/clubs/{clubId}/requests") { call ->
        val club = adminClub(state, call)
        val waiting = state.joinRequests.values
            .filter { it.clubId == club.id && it.state == "pending" }
            .sortedBy { it.askedAt }
            .map { JoinRequest(it.id, nameOf(state, it.accountId), it.message, it.askedAt) }
        Reply.json(waiting)
    }

    routes.add("POST", "/v1/clubs/{clubId}/requests/{requestId}/approve") { call ->
        val club = adminClub(state, call)
        val request = pendingRequest(state, club, call)
        request.state = "approved"
        if (club.members[request.accountId] == null) {
            club.members[request.accountId] = ClubMembership(request.accountId, "member", state.stamp())
            club.former -= request.accountId
        }
        noteChange(state, club, call.me, "approve", "let ${nameOf(state, request.accountId)} in.")
        Reply.noContent
    }

    routes.add("POST", "/v1/clubs/{clubId}/requests/{requestId}/decline") { call ->
        val club = adminClub(state, call)
        val request = pendingRequest(state, club, call)
        request.state = "declined"
        noteChange(state, club, call.me, "decline", "declined ${nameOf(state, request.accountId)}’s request.")
        Reply.noContent
    }

    // ── Invites ──────────────────────────────────────────────────────
    routes.add("GET", "/v1/clubs/{clubId}/invites") { call ->
        val club = adminClub(state, call)
        val now = Instant.now()
        val rows = state.clubInvites.values
            .filter { it.clubId == club.id }
            .sortedByDescending { it.expiresAt }
            .map { invite ->
                ClubInviteRow(
                    id = invite.id,
                    token = invite.token,
                    state = if (invite.state == "open" && !now.isBefore(invite.expiresAt)) "expired" else invite.state,
                    intendedName = invite.intendedName,
                    intendedEmail = invite.intendedEmail,
                    redeemedBy = invite.redeemedBy?.let { nameOf(state, it) },
                    expiresAt = invite.expiresAt,
                    url = inviteLink(state, invite.token),
                )
            }
        Reply.json(rows)
    }

    routes.add("POST", "/v1/clubs/{clubId}/invites") { call ->
        val club = adminClub(state, call)
        // An invite lives a week.
        val invite = HeldInvite(UUID.randomUUID(), club.id, state.randomText(24), call.me.id, state.stamp().plus(7, ChronoUnit.DAYS))
        state.clubInvites[invite.id] = invite
        noteChange(state, club, call.me, "invite", "made a personal invite.")
        Reply.json(ClubInvite(invite.token, inviteLink(state, invite.token), invite.expiresAt))
    }

    routes.add("DELETE", "/v1/clubs/{clubId}/invites/{inviteId}") { call ->
        val club = adminClub(state, call)
        val invite = state.clubInvites[call.uuid("inviteId")]?.takeIf { it.clubId == club.id }
            ?: throw Refusal(Reply.detail(404, "Invite not found."))
        if (invite.state == "open") {
            invite.state = "revoked"
            noteChange(state, club, call.me, "withdraw_invite", "withdrew a personal invite.")
        }
        Reply.noContent
    }

    // ── Pulse ────────────────────────────────────────────────────────
    routes.add("GET", "/v1/clubs/{clubId}/pulse") { call ->
        val club = adminClub(state, call)
        Reply.json(pulseOf(state, club, Instant.now()))
    }

    // ── History ──────────────────────────────────────────────────────
    routes.add("GET", "/v1/clubs/{clubId}/history") { call ->
        val club = adminClub(state, call)
        val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val all = state.clubChanges[club.id].orEmpty().asReversed()
        val from = (page - 1) * HISTORY_PAGE
        val entries = all.drop(from).take(HISTORY_PAGE).map {
            ClubHistoryEntry(at = it.at, actorName = it.actorName, action = it.action, summary = it.summary)
        }
        Reply.json(ClubHistoryPage(entries, older = all.size > from + HISTORY_PAGE))
    }

    // ── Live events ──────────────────────────────────────────────────
    routes.add("GET", "/v1/club-workouts/{workoutId}/live") { call ->
        val (club, workout) = memberWorkout(state, call)
        val now = Instant.now()
        val events = state.liveEvents.values.filter { it.workoutId == workout.id }.sortedBy { it.opensAt }
            .map { liveItemOf(state, club, it, now) }
        Reply.json(LiveEvents(club.livePublishing, club.isAdmin(call.me.id), events))
    }

    routes.add("POST", "/v1/club-workouts/{workoutId}/live") { call ->
        val (club, workout) = memberWorkout(state, call)
        if (!club.isAdmin(call.me.id)) throw Refusal(Reply.detail(403, "Only the club’s admins can do that."))
        val body = call.read<LiveEventBody>()
        if (!body.closesAt.isAfter(body.opensAt)) throw Refusal(Reply.detail(422, "A live event closes after it opens."))
        val event = HeldLiveEvent(UUID.randomUUID(), workout.id, body.opensAt, body.closesAt)
        event.published = club.livePublishing
        state.liveEvents[event.id] = event
        noteChange(state, club, call.me, "live", "set up a live event for “${workout.title}”.")
        Reply.json(liveItemOf(state, club, event, Instant.now()))
    }

    routes.add("GET", "/v1/club-workouts/{workoutId}/live/open") { call ->
        val (club, workout) = memberWorkout(state, call)
        val now = Instant.now()
        val open = state.liveEvents.values.firstOrNull { it.workoutId == workout.id && it.isOpen(now) }
            ?: return@add Reply.json(LiveOpen())
        Reply.json(LiveOpen(open.id, true, livePath(open), if (open.published) state.baseUrl + livePath(open) else null))
    }

    routes.add("POST", "/v1/live/{eventId}/end") { call ->
        val (club, event) = adminEvent(state, call)
        if (!event.ended) {
            event.ended = true
            if (event.closesAt.isAfter(Instant.now())) event.closesAt = state.stamp()
            noteChange(state, club, call.me, "live", "ended a live event.")
        }
        Reply.noContent
    }

    routes.add("POST", "/v1/live/{eventId}/ticks") { call ->
        val event = state.liveEvents[call.uuid("eventId")]?.takeIf { it.isOpen(Instant.now()) }
            ?: throw Refusal(Reply.detail(404, "Live event not found or closed."))
        val club = state.clubWorkouts[event.workoutId]?.let { state.clubs[it.clubId] }
        if (club?.members?.get(call.me.id) == null) throw Refusal(Reply.detail(403, "Only the club’s members can row in it."))
        event.ticks += call.me.id to call.read<LiveTick>()
        Reply.noContent
    }

    // The page a published event's link opens: each rower's latest tick.
    routes.add("GET", "/live/{eventId}", signedIn = false) { call ->
        val event = state.liveEvents[call.uuid("eventId")]
        val workout = event?.let { state.clubWorkouts[it.workoutId] }
        if (event == null || workout == null || !event.published || state.clubs[workout.clubId]?.livePublishing != true) {
            return@add Reply.html("Not found", "<h1>No live event is published here.</h1>", status = 404)
        }
        val rows = event.ticks.groupBy { it.first }.map { (id, ticks) ->
            val tick = ticks.last().second
            val who = state.accounts[id]?.let { it.displayName ?: it.username }.orEmpty()
            val metres = (tick.laps + listOfNotNull(tick.current)).sumOf { it.distanceMeters }.roundToInt()
            "<tr><td>${escapeHtml(who)}</td><td>${escapeHtml(tick.state)}</td>" +
                "<td>${LiveFormat.hms(tick.elapsedSeconds)}</td><td>$metres m</td><td>${tick.laps.size}</td></tr>"
        }
        val status = if (event.isOpen(Instant.now())) "Live now" else "Closed"
        Reply.html(
            workout.title,
            "<h1>${escapeHtml(workout.title)}</h1><p>$status.</p><table><tr><th>Rower</th><th>State</th>" +
                "<th>Time</th><th>Distance</th><th>Laps</th></tr>${rows.joinToString("")}</table>",
        )
    }

    routes.add("PUT", "/v1/live/{eventId}/publish") { call ->
        val (_, event) = adminEvent(state, call)
        event.published = call.read<LivePublishBody>().publish
        Reply.noContent
    }

    routes.add("PUT", "/v1/clubs/{clubId}/live-publishing") { call ->
        val club = adminClub(state, call)
        club.livePublishing = call.read<LivePublishingBody>().allowed
        Reply.noContent
    }

    // ── Club workouts ────────────────────────────────────────────────
    routes.add("POST", "/v1/clubs/{clubId}/workouts") { call ->
        val club = adminClub(state, call)
        val body = workoutBodyOf(call)
        val workout = HeldClubWorkout(
            UUID.randomUUID(), club.id, body.title, body.blocks, body.restMode, body.ergType, body.description, state.stamp(),
        )
        state.clubWorkouts[workout.id] = workout
        noteChange(state, club, call.me, "workout", "posted “${workout.title}”.")
        Reply.json(clubWorkoutItemOf(state, workout, call.me))
    }

    routes.add("PUT", "/v1/clubs/{clubId}/workouts/{workoutId}") { call ->
        val club = adminClub(state, call)
        val workout = clubWorkout(state, club, call)
        val body = workoutBodyOf(call)
        val structural = body.blocks != workout.blocks || body.ergType != workout.ergType
        val losing = resultsOf(state, workout).size
        if (structural && losing > 0 && body.mode == null) {
            val what = if (body.ergType != workout.ergType) "the erg" else "the plan"
            return@add Reply.element(
                buildJsonObject {
                    put("outcome", JsonPrimitive("needs_decision"))
                    put("workout", DomainJson.json.encodeToJsonElement(ClubWorkoutItem.serializer(), clubWorkoutItemOf(state, workout, call.me)))
                    put("losing", JsonPrimitive(losing))
                    put("what_changed", JsonPrimitive(what))
                },
                200,
            )
        }
        val saved = if (structural && losing > 0 && body.mode == "new") {
            // A new workout takes the changes; the old one keeps its results and stays as it was.
            HeldClubWorkout(UUID.randomUUID(), club.id, body.title, body.blocks, body.restMode, body.ergType, body.description, state.stamp())
                .also { state.clubWorkouts[it.id] = it }
        } else {
            // "reset": results made before now stop counting.
            if (structural && losing > 0) workout.countsFrom = state.stamp()
            workout.title = body.title
            workout.blocks = body.blocks
            workout.restMode = body.restMode
            workout.ergType = body.ergType
            workout.description = body.description
            workout
        }
        noteChange(state, club, call.me, "workout", "edited “${saved.title}”.")
        Reply.element(
            buildJsonObject {
                put("outcome", JsonPrimitive(if (saved === workout) "saved" else "created"))
                put("workout", DomainJson.json.encodeToJsonElement(ClubWorkoutItem.serializer(), clubWorkoutItemOf(state, saved, call.me)))
                put("losing", JsonPrimitive(if (structural && body.mode != "new") losing else 0))
                put("what_changed", JsonPrimitive(""))
            },
            200,
        )
    }

    routes.add("DELETE", "/v1/clubs/{clubId}/workouts/{workoutId}") { call ->
        val club = adminClub(state, call)
        val workout = clubWorkout(state, club, call)
        workout.deleted = true
        noteChange(state, club, call.me, "workout", "removed “${workout.title}”.")
        Reply.noContent
    }

    routes.add("POST", "/v1/clubs/{clubId}/workouts/{workoutId}/restore") { call ->
        val club = adminClub(state, call)
        val workout = state.clubWorkouts[call.uuid("workoutId")]?.takeIf { it.clubId == club.id }
            ?: throw Refusal(Reply.detail(404, "Workout not found."))
        workout.deleted = false
        noteChange(state, club, call.me, "workout", "brought back “${workout.title}”.")
        Reply.json(clubWorkoutItemOf(state, workout, call.me))
    }

    routes.add("PUT", "/v1/clubs/{clubId}/workouts/{workoutId}/on-its-own") { call ->
        val club = adminClub(state, call)
        val workout = clubWorkout(state, club, call)
        workout.onItsOwn = call.read<OnItsOwnBody>().on
        Reply.json(clubWorkoutItemOf(state, workout, call.me))
    }

    routes.add("POST", "/v1/clubs/{clubId}/workouts/share") { call ->
        val club = adminClub(state, call)
        val template = state.templates[call.read<ShareWorkoutBody>().templateId]?.takeIf { it.owner == call.me.id }
            ?: throw Refusal(Reply.detail(404, "Workout not found."))
        val workout = HeldClubWorkout(
            UUID.randomUUID(), club.id, template.title, template.blocks, template.restMode, template.ergType,
            template.description, state.stamp(),
        )
        state.clubWorkouts[workout.id] = workout
        noteChange(state, club, call.me, "workout", "posted “${workout.title}”.")
        Reply.json(clubWorkoutItemOf(state, workout, call.me))
    }

    // ── Series ───────────────────────────────────────────────────────
    routes.add("POST", "/v1/clubs/{clubId}/series") { call ->
        val club = adminClub(state, call)
        val body = bodyObject(call)
        val name = body.text("name")?.trim().orEmpty()
        if (name.isEmpty()) throw Refusal(Reply.detail(422, "A series needs a name."))
        val series = HeldSeries(UUID.randomUUID(), club.id, name, state.stamp())
        val plan = SchedulePlan.of(series).changedBy(body)
        plan.refuseIncomplete()
        plan.applyTo(series)
        state.clubSeries[series.id] = series
        noteChange(state, club, call.me, "series", "started the series “$name”.")
        Reply.json(seriesSummaryOf(state, series, call.me))
    }

    routes.add("PUT", "/v1/clubs/{clubId}/series/{seriesId}") { call ->
        val club = adminClub(state, call)
        val series = clubSeries(state, club, call)
        val body = bodyObject(call)
        val name = body.text("name")?.trim().orEmpty()
        if (name.isEmpty()) throw Refusal(Reply.detail(422, "A series needs a name."))
        series.name = name
        series.description = body.text("description")?.trim()?.takeIf { it.isNotEmpty() }
        noteChange(state, club, call.me, "series", "edited the series “$name”.")
        Reply.json(seriesSummaryOf(state, series, call.me))
    }

    routes.add("POST", "/v1/clubs/{clubId}/series/{seriesId}/schedule/preview") { call ->
        val club = adminClub(state, call)
        val series = clubSeries(state, club, call)
        Reply.json(schedulePreviewOf(state, club, series, SchedulePlan.of(series).changedBy(bodyObject(call))))
    }

    routes.add("PUT", "/v1/clubs/{clubId}/series/{seriesId}/schedule") { call ->
        val club = adminClub(state, call)
        val series = clubSeries(state, club, call)
        val body = bodyObject(call)
        val plan = SchedulePlan.of(series).changedBy(body)
        val preview = schedulePreviewOf(state, club, series, plan)
        if (!preview.allowed) throw Refusal(Reply.detail(422, preview.reason ?: "That schedule can’t be saved."))
        if (preview.drops.isNotEmpty() && body.flag("confirm") != true) throw Refusal(dropsResults(preview.drops))
        plan.applyTo(series)
        noteChange(state, club, call.me, "schedule", "changed when “${series.name}” opens.")
        Reply.noContent
    }

    routes.add("PUT", "/v1/clubs/{clubId}/series/{seriesId}/archived") { call ->
        val club = adminClub(state, call)
        val series = clubSeries(state, club, call)
        val archived = bodyObject(call).flag("archived") ?: throw Refusal(Reply.detail(422, "archived is missing."))
        if (archived != series.archived) {
            series.archived = archived
            noteChange(state, club, call.me, "series", (if (archived) "archived" else "restored") + " the series “${series.name}”.")
        }
        Reply.json(seriesSummaryOf(state, series, call.me))
    }

    routes.add("DELETE", "/v1/clubs/{clubId}/series/{seriesId}") { call ->
        val club = adminClub(state, call)
        val series = clubSeries(state, club, call)
        if (countedNames(state, club, series, SchedulePlan.of(series)).isNotEmpty()) {
            throw Refusal(Reply.detail(409, "Has results — archive instead"))
        }
        state.clubSeries.remove(series.id)
        noteChange(state, club, call.me, "series", "deleted the series “${series.name}”.")
        Reply.noContent
    }

    routes.add("PUT", "/v1/clubs/{clubId}/series/{seriesId}/workouts/{workoutId}") { call ->
        val club = adminClub(state, call)
        val series = clubSeries(state, club, call)
        val workout = clubWorkout(state, club, call)
        val body = bodyObject(call)
        val before = SchedulePlan.of(series)
        val plan = before.copy(order = before.order.toMutableList(), own = before.own.toMutableMap())
        val placed = workout.id in plan.order
        if (!placed) plan.order += workout.id
        body.int("position")?.let { to ->
            plan.order.remove(workout.id)
            plan.order.add((to - 1).coerceIn(0, plan.order.size), workout.id)
        }
        if (body.flag("reset_dates") == true) plan.own.remove(workout.id)
        if ("opens_on" in body || "closes_on" in body) {
            val (opens, closes) = plan.ownDays(workout.id)
            val newOpens = if ("opens_on" in body) body.day("opens_on") else opens
            val newCloses = if ("closes_on" in body) body.day("closes_on") else closes
            // Both cleared: the workout follows the series again.
            if (newOpens == null && newCloses == null) plan.own.remove(workout.id) else plan.own[workout.id] = newOpens to newCloses
        }
        val drops = countedNames(state, club, series, before) - countedNames(state, club, series, plan).toSet()
        if (drops.isNotEmpty() && body.flag("confirm") != true) throw Refusal(dropsResults(drops))
        plan.applyTo(series)
        // A workout that stood on its own in no series leaves Always open unless asked to stay.
        if (!placed && workout.onItsOwn && body.flag("keep_on_its_own") != true &&
            state.clubSeries.values.none { it.id != series.id && workout.id in it.workoutIds }
        ) {
            workout.onItsOwn = false
        }
        if (!placed) noteChange(state, club, call.me, "series", "added “${workout.title}” to “${series.name}”.")
        Reply.noContent
    }

    routes.add("DELETE", "/v1/clubs/{clubId}/series/{seriesId}/workouts/{workoutId}") { call ->
        val club = adminClub(state, call)
        val series = clubSeries(state, club, call)
        val workout = clubWorkout(state, club, call)
        if (series.workoutIds.remove(workout.id)) {
            series.ownDates.remove(workout.id)
            noteChange(state, club, call.me, "series", "took “${workout.title}” out of “${series.name}”.")
        }
        Reply.noContent
    }
}

// ── Schedules ────────────────────────────────────────────────────────

/**
 * A series' schedule as plain values: the release mode with its fields, the workouts in their
 * places and their own dates. Changed by a request body (the keys [SeriesSchedule] writes: a key
 * left out keeps its value, a null one clears it) and written back with [applyTo].
 */
data class SchedulePlan(
    val releaseMode: String,
    val firstOpensOn: LocalDate?,
    val cadenceDays: Int?,
    val openDays: Int?,
    val opensOn: LocalDate?,
    val closesOn: LocalDate?,
    val order: MutableList<UUID>,
    val own: MutableMap<UUID, Pair<LocalDate?, LocalDate?>>,
) {
    fun changedBy(body: JsonObject): SchedulePlan {
        val mode = body.text("release_mode") ?: releaseMode
        if (mode != "sequence" && mode != "custom") throw Refusal(Reply.detail(422, "Unknown release mode."))
        return copy(
            releaseMode = mode,
            firstOpensOn = if ("first_opens_on" in body) body.day("first_opens_on") else firstOpensOn,
            cadenceDays = if ("cadence_days" in body) body.int("cadence_days") else cadenceDays,
            openDays = if ("open_days" in body) body.int("open_days") else openDays,
            opensOn = if ("opens_on" in body) body.day("opens_on") else opensOn,
            closesOn = if ("closes_on" in body) body.day("closes_on") else closesOn,
            order = order.toMutableList(),
            own = own.toMutableMap(),
        )
    }

    /** Why this schedule can't run, or null. */
    val problem: String?
        get() = when {
            releaseMode == "sequence" && (firstOpensOn == null || (cadenceDays ?: 0) < 1 || (openDays ?: 0) < 1) ->
                "One at a time needs a first day, a rhythm and how long each stays open."
            releaseMode == "sequence" && openDays!! > cadenceDays!! ->
                "No longer than the rhythm — at most $cadenceDays day${if (cadenceDays == 1) "" else "s"}"
            releaseMode == "custom" && opensOn != null && closesOn != null && closesOn.isBefore(opensOn) ->
                "The series closes before it opens."
            else -> null
        }

    fun refuseIncomplete() {
        problem?.let { throw Refusal(Reply.detail(422, it)) }
    }

    /** The workout's own days (opens, closes) as they stand, either null. */
    fun ownDays(workoutId: UUID): Pair<LocalDate?, LocalDate?> = own[workoutId] ?: (null to null)

    fun applyTo(series: HeldSeries) {
        series.releaseMode = releaseMode
        series.firstOpensOn = firstOpensOn
        series.cadenceDays = cadenceDays
        series.openDays = openDays
        series.opensOn = opensOn
        series.closesOn = closesOn
        series.workoutIds.clear()
        series.workoutIds += order
        series.ownDates.clear()
        series.ownDates += own
    }

    /**
     * When the workout at [workoutId] is open, in [zone]: its own days when it has them (a null
     * side open-ended); else, one at a time, the i-th opens on firstOpensOn + i × cadence for
     * openDays days; else the series' days (open-ended where unset). Days run midnight to midnight.
     */
    fun window(workoutId: UUID, zone: ZoneId): Pair<Instant?, Instant?> {
        fun start(day: LocalDate?) = day?.atStartOfDay(zone)?.toInstant()
        fun end(day: LocalDate?) = day?.plusDays(1)?.atStartOfDay(zone)?.toInstant()
        own[workoutId]?.let { (opens, closes) -> return start(opens) to end(closes) }
        if (releaseMode == "sequence") {
            val first = firstOpensOn ?: return null to null
            val i = order.indexOf(workoutId).coerceAtLeast(0)
            val opens = first.plusDays(i.toLong() * (cadenceDays ?: 0))
            return start(opens) to start(opens.plusDays((openDays ?: 1).toLong()))
        }
        return start(opensOn) to end(closesOn)
    }

    companion object {
        fun of(series: HeldSeries) = SchedulePlan(
            series.releaseMode, series.firstOpensOn, series.cadenceDays, series.openDays, series.opensOn, series.closesOn,
            series.workoutIds.toMutableList(), series.ownDates.toMutableMap(),
        )
    }
}

/** When the workout is open in the series, as the series holds it now (opens, closes; null = open-ended). */
fun windowOf(club: HeldClub, series: HeldSeries, workoutId: UUID): Pair<Instant?, Instant?> =
    SchedulePlan.of(series).window(workoutId, zoneOf(club))

/** The sessions that rowed [workout] and count for it (made since it last started counting). */
fun resultsOf(state: BackendState, workout: HeldClubWorkout): List<HeldSession> =
    state.sessions.values.filter { held ->
        held.upload.performedWorkouts.any { it.templateId == workout.id } && !held.upload.startedAt.isBefore(workout.countsFrom)
    }

/** The names whose results count in the series under [plan], one per counted result. */
private fun countedNames(state: BackendState, club: HeldClub, series: HeldSeries, plan: SchedulePlan): List<String> {
    val zone = zoneOf(club)
    return plan.order.flatMap { id ->
        val workout = state.clubWorkouts[id]?.takeIf { !it.deleted } ?: return@flatMap emptyList()
        val (opens, closes) = plan.window(id, zone)
        resultsOf(state, workout)
            .filter { held ->
                val at = held.upload.startedAt
                (opens == null || !at.isBefore(opens)) && (closes == null || at.isBefore(closes))
            }
            .map { nameOf(state, it.owner) }
    }
}

/** What changing [series] to [plan] would do: the workouts whose dates move and the results that stop counting. */
private fun schedulePreviewOf(state: BackendState, club: HeldClub, series: HeldSeries, plan: SchedulePlan): SchedulePreview {
    plan.problem?.let { return SchedulePreview(allowed = false, reason = it) }
    val before = SchedulePlan.of(series)
    if (plan.releaseMode == "sequence" && before.releaseMode != "sequence" &&
        series.workoutIds.any { id -> state.clubWorkouts[id]?.let { resultsOf(state, it).isNotEmpty() } == true }
    ) {
        return SchedulePreview(allowed = false, reason = "Not once its workouts have results")
    }
    // A switch of mode starts every workout on the new schedule, without its own dates.
    if (plan.releaseMode != before.releaseMode) plan.own.clear()
    val zone = zoneOf(club)
    val changes = plan.order.mapIndexedNotNull { i, id ->
        val workout = state.clubWorkouts[id]?.takeIf { !it.deleted } ?: return@mapIndexedNotNull null
        val was = before.window(id, zone)
        val now = plan.window(id, zone)
        if (was == now) null
        else SchedulePreview.Change(id, workout.title, i + 1, now.first, now.second, was.first, was.second)
    }
    val drops = countedNames(state, club, series, before) - countedNames(state, club, series, plan).toSet()
    return SchedulePreview(allowed = true, changes = changes, drops = drops.distinct())
}

/** 409 `{"detail":{"code":"drops_results","names":[...]}}`, asking to confirm. */
private fun dropsResults(names: List<String>): Reply = Reply.element(
    buildJsonObject {
        put(
            "detail",
            buildJsonObject {
                put("code", JsonPrimitive("drops_results"))
                put("names", JsonArray(names.distinct().map(::JsonPrimitive)))
            },
        )
    },
    409,
)

// ── Pulse ────────────────────────────────────────────────────────────

/** One week's read of the club: who rowed its workouts, how the series stand, who to nudge. */
private fun pulseOf(state: BackendState, club: HeldClub, now: Instant): ClubPulse {
    val zone = zoneOf(club)
    val today = now.atZone(zone).toLocalDate()
    val monday = today.minusDays((today.dayOfWeek.value - 1).toLong())
    fun weekStart(weeksBack: Long): Instant = monday.minusWeeks(weeksBack).atStartOfDay(zone).toInstant()
    val workouts = state.clubWorkouts.values.filter { it.clubId == club.id && !it.deleted }
    val byId = workouts.associateBy { it.id }
    // Each member's rows of a club workout: (session, workout).
    val rows = state.sessions.values.filter { it.owner in club.members }.flatMap { held ->
        held.upload.performedWorkouts.mapNotNull { p -> byId[p.templateId]?.let { held to it } }
    }
    fun inWeek(weeksBack: Long) = rows.filter { (held, _) ->
        val at = held.upload.startedAt
        !at.isBefore(weekStart(weeksBack)) && at.isBefore(weekStart(weeksBack - 1))
    }
    val thisWeek = inWeek(0)
    val liveSeries = state.clubSeries.values.filter { it.clubId == club.id && !it.archived }
    fun counts(held: HeldSession, w: HeldClubWorkout): Boolean = liveSeries.any { s ->
        w.id in s.workoutIds && windowOf(club, s, w.id).let { (opens, closes) ->
            val at = held.upload.startedAt
            (opens == null || !at.isBefore(opens)) && (closes == null || at.isBefore(closes))
        }
    }
    val weekCounts = (5L downTo 0L).map { back -> back to inWeek(back).size }
    val most = weekCounts.maxOf { it.second }.coerceAtLeast(1)
    val day = java.time.format.DateTimeFormatter.ofPattern("d MMM", java.util.Locale.US)
    val memberCount = club.members.size.coerceAtLeast(1)
    fun doneBy(w: HeldClubWorkout): Set<Int> = rows.filter { it.second.id == w.id }.map { it.first.owner }.toSet()
    val series = liveSeries.map { s ->
        val opened = s.workoutIds.filter { id -> windowOf(club, s, id).first?.let { !now.isBefore(it) } ?: true }
        val done = club.members.keys.map { m -> opened.count { id -> byId[id]?.let { m in doneBy(it) } == true } }
        val full = done.count { opened.isNotEmpty() && it == opened.size }
        val none = done.count { it == 0 }
        val part = done.size - full - none
        val current = opened.mapNotNull { id ->
            val w = byId[id] ?: return@mapNotNull null
            val closes = windowOf(club, s, id).second
            if (closes != null && !now.isBefore(closes)) return@mapNotNull null
            ClubPulse.Current(
                ClubPulse.Ref(w.id, w.title),
                doneBy(w).count { it in club.members } * 100 / memberCount,
                closes?.let { "until " + day.format(it.atZone(zone).minusNanos(1)) } ?: "always open",
            )
        }
        ClubPulse.Series(
            ClubPulse.Ref(s.id, s.name), opened.size, s.workoutIds.size, full, part, none,
            full * 100 / memberCount, part * 100 / memberCount,
            if (opened.isEmpty()) 0 else done.sumOf { it * 100 / opened.size } / memberCount,
            current,
        )
    }
    val popular = workouts.map { w -> ClubPulse.Workout(ClubPulse.Ref(w.id, w.title), doneBy(w).count { it in club.members } * 100 / memberCount) }
        .filter { it.pct > 0 }.sortedByDescending { it.pct }
    val rowedNow = thisWeek.map { it.first.owner }.toSet()
    val nudges = club.members.keys.filter { it !in rowedNow }.map { m ->
        val last = rows.filter { it.first.owner == m }.maxOfOrNull { it.first.upload.startedAt }
        ClubPulse.Nudge(nameOf(state, m), last?.let { "Last rowed a club workout on " + day.format(it.atZone(zone)) } ?: "No club workout yet")
    }
    val misses = thisWeek.filter { (held, w) -> liveSeries.any { w.id in it.workoutIds } && !counts(held, w) }.map { (held, w) ->
        ClubPulse.Miss(nameOf(state, held.owner), ClubPulse.Ref(w.id, w.title), day.format(held.upload.startedAt.atZone(zone)), "Outside its dates", "rowed while the place was closed")
    }
    return ClubPulse(
        memberCount = club.members.size,
        rowed = rowedNow.size,
        sessionsWeek = thisWeek.size,
        sessionsLastWeek = inWeek(1).size,
        metresWeek = thisWeek.sumOf { it.first.upload.distanceMeters }.toInt(),
        counted = thisWeek.count { (held, w) -> counts(held, w) },
        total = thisWeek.size,
        weeks = weekCounts.map { (back, n) ->
            ClubPulse.Week(day.format(monday.minusWeeks(back)), n, n * 100 / most, thisWeek = back == 0L)
        },
        series = series,
        popular = popular,
        nudges = nudges,
        misses = misses,
    )
}

// ── Helpers ──────────────────────────────────────────────────────────

private fun zoneOf(club: HeldClub): ZoneId = runCatching { ZoneId.of(club.timeZone) }.getOrDefault(ZoneId.of("Europe/Stockholm"))

/** The name a club shows for an account. */
private fun nameOf(state: BackendState, accountId: Int): String =
    state.accounts[accountId]?.let { it.displayName ?: it.username } ?: "A former member"

private fun noteChange(state: BackendState, club: HeldClub, actor: Account, action: String, summary: String) {
    state.clubChanges.getOrPut(club.id) { mutableListOf() } +=
        HeldClubChange(state.stamp(), nameOf(state, actor.id), action, summary)
}

private fun inviteLink(state: BackendState, token: String): String = "${state.baseUrl}/join/$token"

private fun memberOf(club: HeldClub, call: Call): ClubMembership {
    val userId = call.uuid("userId")
    return club.members.values.firstOrNull { memberUuidOf(it.accountId) == userId }
        ?: throw Refusal(Reply.detail(404, "Not a member."))
}

private fun pendingRequest(state: BackendState, club: HeldClub, call: Call): HeldJoinRequest =
    state.joinRequests[call.uuid("requestId")]?.takeIf { it.clubId == club.id && it.state == "pending" }
        ?: throw Refusal(Reply.detail(404, "That request isn’t waiting any more."))

private fun clubWorkout(state: BackendState, club: HeldClub, call: Call): HeldClubWorkout =
    state.clubWorkouts[call.uuid("workoutId")]?.takeIf { it.clubId == club.id && !it.deleted }
        ?: throw Refusal(Reply.detail(404, "Workout not found."))

private fun clubSeries(state: BackendState, club: HeldClub, call: Call): HeldSeries =
    state.clubSeries[call.uuid("seriesId")]?.takeIf { it.clubId == club.id }
        ?: throw Refusal(Reply.detail(404, "Series not found."))

/** The club workout of the path and its club; 404 unless the caller is a member. */
private fun memberWorkout(state: BackendState, call: Call): Pair<HeldClub, HeldClubWorkout> {
    val workout = state.clubWorkouts[call.uuid("workoutId")]?.takeIf { !it.deleted }
        ?: throw Refusal(Reply.detail(404, "Workout not found."))
    val club = state.clubs[workout.clubId]?.takeIf { it.members[call.me.id] != null }
        ?: throw Refusal(Reply.detail(404, "Workout not found."))
    return club to workout
}

/** The live event of the path and its club; 403 unless the caller is one of its admins. */
private fun adminEvent(state: BackendState, call: Call): Pair<HeldClub, HeldLiveEvent> {
    val event = state.liveEvents[call.uuid("eventId")] ?: throw Refusal(Reply.detail(404, "Live event not found."))
    val club = state.clubWorkouts[event.workoutId]?.let { state.clubs[it.clubId] }
        ?: throw Refusal(Reply.detail(404, "Live event not found."))
    if (club.members[call.me.id] == null) throw Refusal(Reply.detail(404, "Live event not found."))
    if (!club.isAdmin(call.me.id)) throw Refusal(Reply.detail(403, "Only the club’s admins can do that."))
    return club to event
}

private fun livePath(event: HeldLiveEvent): String = "/live/${event.id}"

private fun liveItemOf(state: BackendState, club: HeldClub, event: HeldLiveEvent, now: Instant): LiveEventItem =
    LiveEventItem(
        id = event.id,
        opensAt = event.opensAt,
        closesAt = event.closesAt,
        open = event.isOpen(now),
        path = livePath(event),
        publicUrl = if (event.published && club.livePublishing) state.baseUrl + livePath(event) else null,
    )

private fun bodyObject(call: Call): JsonObject =
    if (call.body.isEmpty()) JsonObject(emptyMap())
    else DomainJson.json.parseToJsonElement(call.text) as? JsonObject ?: throw Refusal(Reply.detail(422, "Expected an object."))

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

private fun JsonObject.flag(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

private fun JsonObject.day(key: String): LocalDate? =
    text(key)?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: throw Refusal(Reply.detail(422, "$key is not a day.")) }

/** A club workout as the app sends it (create and edit). */
private class WorkoutBody(
    val title: String,
    val blocks: List<Block>,
    val restMode: RestMode,
    val ergType: ErgType,
    val description: String?,
    val mode: String?,
)

private fun workoutBodyOf(call: Call): WorkoutBody {
    val body = bodyObject(call)
    val title = body.text("title")?.trim().orEmpty()
    if (title.isEmpty()) throw Refusal(Reply.detail(422, "A workout needs a title."))
    val blocks = DomainJson.json.decodeFromJsonElement(ListSerializer(Block.serializer()), body["blocks"] ?: JsonArray(emptyList()))
    val restMode = body["rest_mode"]?.let { DomainJson.json.decodeFromJsonElement(RestMode.serializer(), it) } ?: RestMode.Timed
    val erg = body.text("erg_type")?.let(ErgType::fromRaw) ?: ErgType.Rower
    // The description may come as text, null, or any other JSON value (kept as its text).
    val description = when (val d = body["description"]) {
        null, JsonNull -> null
        is JsonPrimitive -> d.contentOrNull
        else -> d.toString()
    }?.takeIf { it.isNotBlank() }
    return WorkoutBody(title, blocks, restMode, erg, description, body.text("mode"))
}
