// A replacement of the app's backend for local runs and tests: the import endpoints (browsing the
// Concept2 Logbook, importing a Logbook group into a workout, reading ErgZone screenshots).
//
// The Concept2 Logbook is an outside service. Here each account's Logbook is a plain stand-in held
// in BackendState.logbookResults: while the account's Logbook is connected, it receives each of the
// account's uploaded sessions once (start, time, distance, erg, and the workout title it was rowed
// under), the first time the Logbook is read after the upload, and keeps them even when the session
// is deleted here, as the real Logbook would. Browsing groups those results by workout name; a group
// import brings a group's results into a workout (results rowed in the app are bound to it as the
// sessions they are; the others become imported past results).
//
// Reading screenshots is the real server's work and nothing served here can do it: this stand-in
// reads nothing from the pictures and answers an empty program flagged as unreadable (no steps, no
// results), so the app's review editor opens and the workout is built there by hand.
package app.zenmerex.stubs.backend

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BenchmarkWorkouts
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.sync.ErgZoneImport
import app.zenmerex.android.sync.LogbookBrowse
import app.zenmerex.android.sync.LogbookGroup
import app.zenmerex.android.sync.LogbookImportBody
import app.zenmerex.android.sync.LogbookImportResult
import app.zenmerex.android.sync.LooseResult
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt

/** How close a session's start must be to a Logbook result's for the two to be the same row. */
private const val SAME_ROW_SECONDS = 60L

private val logbookDay = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

fun importRoutes(routes: Routes, state: BackendState) {
    routes.add("GET", "/v1/logbook/browse") { call ->
        val me = call.me
        if (!me.logbookConnected) throw Refusal(Reply.detail(409, "Connect your Concept2 Logbook first."))
        logbookCatchUp(state, me)
        val results = state.logbookResults[me.id].orEmpty()
        val at = state.stamp().toString()
        Reply.json(
            LogbookBrowse(
                groups = logbookGroups(state, me),
                loose = results.filter { it.workoutName.isBlank() }.sortedByDescending { it.startedAt }.map { result ->
                    val runState = runState(state, me, result)
                    LooseResult(
                        logbookId = result.id,
                        date = logbookDay.format(result.startedAt),
                        distanceMeters = result.metres,
                        elapsedSeconds = result.seconds,
                        ergType = result.ergType.raw,
                        state = runState,
                        importable = runState == "new",
                    )
                },
                cache = LogbookBrowse.CacheState(results = results.size, sweptAt = at, refreshedAt = at),
            ),
        )
    }

    routes.add("POST", "/v1/logbook/import") { call ->
        val me = call.me
        val body = call.read<LogbookImportBody>()
        if (!me.logbookConnected) throw Refusal(Reply.detail(409, "Connect your Concept2 Logbook first."))
        logbookCatchUp(state, me)
        val groups = logbookGroups(state, me)
        val group = groups.firstOrNull { it.key == body.groupKey }
            ?: throw Refusal(Reply.detail(404, "That Logbook group is no longer there."))
        val also = body.alsoGroupKeys.mapNotNull { key -> groups.firstOrNull { it.key == key && key != group.key } }

        // The destination: the account's workout under that id, else a new one made from the body.
        val held = body.templateId?.let { state.templates[it] }
        if (held != null && held.owner != me.id) throw Refusal(Reply.detail(404, "Template not found."))
        val template = held ?: run {
            val at = state.stamp()
            HeldTemplate(
                body.templateId ?: UUID.randomUUID(), me.id, body.title.trim().ifEmpty { group.name }, body.blocks,
                body.restMode, ErgType.fromRaw(body.ergType) ?: ErgType.fromRaw(group.ergType) ?: ErgType.Rower, null, at, at,
            ).also { state.templates[it.id] = it }
        }

        val wanted = body.logbookIds?.toSet()
        val runs = (listOf(group) + also).flatMap { it.runs }.filter { it.kept && (wanted == null || it.logbookId in wanted) }
        val logbook = state.logbookResults[me.id].orEmpty()
        val imported = state.importedResults.getOrPut(me.id) { mutableListOf() }
        var added = 0
        var already = 0
        var refused = 0
        for (run in runs) {
            val result = logbook.firstOrNull { it.id == run.logbookId } ?: continue
            val session = sessionAt(state, me, result.startedAt)
            if (session != null) {
                // Rowed in the app: the session itself counts, unless it already belongs to another workout.
                when {
                    template.id in session.templateVersions -> already++
                    session.templateVersions.keys.any { state.templates[it]?.owner == me.id } -> refused++
                    else -> {
                        state.sessions[session.upload.id] = HeldSession(
                            session.owner, session.upload, session.templateVersions + (template.id to template.version),
                        )
                        added++
                    }
                }
                continue
            }
            val earlier = imported.indexOfFirst { it.logbookId == result.id }
            if (earlier >= 0 && imported[earlier].templateId == template.id) {
                already++
                continue
            }
            if (earlier >= 0) imported.removeAt(earlier)
            imported += ImportedResult(template.id, result.id, result.startedAt, result.seconds, result.metres, template.version)
            added++
        }
        // From now on the groups read under the workout's title.
        val titles = state.logbookTitles.getOrPut(me.id) { mutableMapOf() }
        (listOf(group) + also).forEach { titles[it.key] = template.title }
        Reply.json(
            LogbookImportResult(
                templateId = template.id.toString(),
                title = template.title,
                adopted = held == null,
                imported = added,
                alreadyImported = already,
                refusedRowed = refused,
                mergedGroups = also.size,
            ),
        )
    }

    routes.add("POST", "/v1/import/ergzone") { call ->
        val images = call.read<Map<String, List<String>>>()["images"].orEmpty()
            .map { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        if (images.isEmpty() || images.any { it == null || it.isEmpty() }) {
            throw Refusal(Reply.detail(422, "Send one or more screenshots."))
        }
        val count = images.size
        Reply.json(
            ErgZoneImport(
                template = ErgZoneImport.Draft(title = ""),
                review = ErgZoneImport.Review(
                    rows = 0,
                    flags = listOf(
                        "Nothing could be read from the ${if (count == 1) "screenshot" else "$count screenshots"} " +
                            "on this server — build the workout here by hand.",
                    ),
                ),
            ),
        )
    }
}

/**
 * The Logbook stand-in receives, while connected, each of [account]'s sessions it has not had yet:
 * its start, time, distance, erg and the workout title it was rowed under (none for a free row).
 */
fun logbookCatchUp(state: BackendState, account: Account) {
    if (!account.logbookConnected) return
    val received = state.logbookReceived.getOrPut(account.id) { mutableSetOf() }
    val fresh = state.sessions.values
        .filter { it.owner == account.id && it.upload.id !in received }
        .sortedBy { it.upload.startedAt }
    if (fresh.isEmpty()) return
    val results = state.logbookResults.getOrPut(account.id) { mutableListOf() }
    var nextId = (state.logbookResults.values.flatten().maxOfOrNull { it.id } ?: 0) + 1
    for (held in fresh) {
        val upload = held.upload
        val erg = upload.templateId?.let { state.templates[it] }?.takeIf { it.owner == account.id }?.ergType
            ?: upload.recording.machineType?.let { ErgType.fromMachineType(it) }
            ?: ErgType.Rower
        val name = upload.templateTitleSnapshot ?: upload.performedWorkouts.firstOrNull()?.title ?: ""
        results += LogbookResult(nextId++, upload.startedAt, upload.elapsedSeconds, upload.distanceMeters, erg, name)
        received += upload.id
    }
}

/** The account's named Logbook results grouped by erg and name, newest group first. */
private fun logbookGroups(state: BackendState, me: Account): List<LogbookGroup> {
    val titles = state.logbookTitles[me.id].orEmpty()
    val named = state.logbookResults[me.id].orEmpty().filter { it.workoutName.isNotBlank() }
    val byKey = named.groupBy { "${it.ergType.raw}:${it.workoutName.trim().lowercase()}" }
    val drafts = byKey.map { (key, results) ->
        val newestFirst = results.sortedByDescending { it.startedAt }
        val kept = newestFirst.filterNot { dropped(it, newestFirst) }
        Triple(key, newestFirst, plan(kept, newestFirst))
    }
    return drafts.sortedByDescending { it.second.first().startedAt }.map { (key, results, planAndShape) ->
        val (plan, shape) = planAndShape
        val first = results.first()
        val name = titles[key] ?: first.workoutName.trim()
        val runs = groupRuns(state, me, results, plan)
        val kept = runs.filter { it.kept }
        val own = state.templates.values.filter {
            it.owner == me.id && it.ergType == first.ergType && it.title.trim().equals(name, ignoreCase = true)
        }
        val offers = buildList {
            if (BenchmarkWorkouts.builtInID(name, first.ergType.raw) != null) add(LogbookGroup.Offer(kind = "built_in", title = name))
            own.forEach { add(LogbookGroup.Offer(kind = "workout", id = it.id, title = it.title, attempts = attemptsCount(state, it))) }
            // Other names rowed to the same shape on the same erg can come along.
            drafts.filter { it.first != key && it.third.second == shape && it.second.first().ergType == first.ergType }
                .forEach { add(LogbookGroup.Offer(kind = "merge", key = it.first, name = titles[it.first] ?: it.second.first().workoutName.trim())) }
        }
        LogbookGroup(
            key = key,
            name = name,
            ergType = first.ergType.raw,
            shapeKey = shape,
            plan = plan,
            runs = runs,
            counts = LogbookGroup.Counts(
                total = runs.size,
                kept = kept.size,
                dropped = runs.size - kept.size,
                new = kept.count { it.state == "new" },
                imported = kept.count { it.state == "imported" },
                rowed = kept.count { it.state == "rowed" },
            ),
            offers = offers,
            importable = kept.any { it.state == "new" },
        )
    }
}

/** An abandoned start: well under half the group's usual time and distance. */
private fun dropped(result: LogbookResult, group: List<LogbookResult>): Boolean =
    result.seconds < median(group.map { it.seconds }) / 2 && result.metres < median(group.map { it.metres }) / 2

/** The runs of a group, newest first, each with its state and how much of the plan it covered. */
private fun groupRuns(state: BackendState, me: Account, newestFirst: List<LogbookResult>, plan: LogbookGroup.Plan): List<LogbookGroup.Run> {
    return newestFirst.map { result ->
        val dropped = dropped(result, newestFirst)
        val target = plan.steps.firstOrNull()
        LogbookGroup.Run(
            logbookId = result.id,
            date = logbookDay.format(result.startedAt),
            distanceMeters = result.metres,
            elapsedSeconds = result.seconds,
            activeSeconds = result.seconds,
            completion = target?.let {
                if (it.kind == "distance") result.metres / it.amount else result.seconds / it.amount
            }?.coerceAtMost(1.0),
            kept = !dropped,
            dropped = dropped,
            inFormat = !dropped,
            state = runState(state, me, result),
        )
    }
}

/**
 * The plan read from the kept runs, with its shape key: one piece, by distance when their
 * distances agree within 1 %, else by time when their times do, else the middle run's distance.
 */
private fun plan(kept: List<LogbookResult>, all: List<LogbookResult>): Pair<LogbookGroup.Plan, String> {
    val seed = kept.firstOrNull()
    val metres = median(kept.map { it.metres })
    val seconds = median(kept.map { it.seconds })
    fun agree(values: List<Double>, middle: Double) = values.isNotEmpty() && values.all { abs(it - middle) <= middle * 0.01 }
    val byTime = !agree(kept.map { it.metres }, metres) && agree(kept.map { it.seconds }, seconds)
    val amount = if (byTime) seconds.roundToInt() else metres.roundToInt()
    val kind = if (byTime) "time" else "distance"
    val formats = if (agree(kept.map { it.metres }, metres) || byTime) 1 else 2
    val blocks = if (amount <= 0) emptyList() else listOf(
        Block(
            UUID.randomUUID(), 1,
            listOf(BlockEntry.Work(UUID.randomUUID(), null, if (byTime) Duration.Time(amount) else Duration.Distance(amount))),
        ),
    )
    val plan = LogbookGroup.Plan(
        kind = kind,
        seconds = seconds,
        formats = formats,
        note = if (formats > 1) "These sessions differ in length; the plan follows the middle one." else null,
        backing = kept.size,
        seedLogbookId = seed?.id ?: all.firstOrNull()?.id,
        blocks = blocks,
        steps = listOf(
            LogbookGroup.Step(kind = kind, amount = amount, seconds = seconds, targetRuns = kept.size, targetWeak = kept.size < 2),
        ),
    )
    return plan to "$kind:$amount"
}

/** new, imported (into one of the account's workouts) or rowed (one of the account's sessions here). */
private fun runState(state: BackendState, me: Account, result: LogbookResult): String = when {
    state.importedResults[me.id].orEmpty().any { it.logbookId == result.id } -> "imported"
    sessionAt(state, me, result.startedAt) != null -> "rowed"
    else -> "new"
}

/** The account's session that started within a minute of [at], if any. */
private fun sessionAt(state: BackendState, me: Account, at: Instant): HeldSession? =
    state.sessions.values.firstOrNull {
        it.owner == me.id && abs(java.time.Duration.between(it.upload.startedAt, at).seconds) < SAME_ROW_SECONDS
    }

/** Sessions rowed against [held] plus past results imported into it. */
private fun attemptsCount(state: BackendState, held: HeldTemplate): Int =
    state.sessions.values.count { it.owner == held.owner && held.id in it.templateVersions } +
        state.importedResults[held.owner].orEmpty().count { it.templateId == held.id }

private fun median(values: List<Double>): Double =
    values.sorted().let { if (it.isEmpty()) 0.0 else it[it.size / 2] }
