// A replacement of the app's backend for local runs and tests: the template endpoints (push with
// the stale, version-cost and deleted rules, pull, delete, version cost) and workout sharing.
package app.zenmerex.stubs.backend

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.DomainJson
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.WorkoutIdentity
import app.zenmerex.android.sync.PublishResult
import app.zenmerex.android.sync.SharedWorkout
import app.zenmerex.android.sync.TemplateDownload
import app.zenmerex.android.sync.TemplateUpload
import app.zenmerex.android.sync.VersionCost
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

fun templateRoutes(routes: Routes, state: BackendState) {
    routes.add("GET", "/v1/templates") { call ->
        Reply.json(state.templates.values.filter { it.owner == call.me.id }.sortedBy { it.createdAt }.map(::downloadOf))
    }

    routes.add("PUT", "/v1/templates/{id}") { call ->
        val upload = call.read<TemplateUpload>()
        val id = call.uuid("id")
        val me = call.me
        val choice = call.query["choice"]
        if (choice != null && choice != "version" && choice != "new") {
            throw Refusal(Reply.detail(422, "choice must be version or new."))
        }
        if (state.deletedTemplates[id] == me.id) throw Refusal(Reply.reason(410, "deleted"))
        val held = state.templates[id]
        if (held != null && held.owner != me.id) throw Refusal(Reply.detail(404, "Template not found."))
        if (held == null || choice == "new") {
            // Saved as new: a copy under a new id; the original stays as it was.
            val newId = if (held == null) id else UUID.randomUUID()
            val at = state.stamp()
            val created = HeldTemplate(
                newId, me.id, upload.title, upload.blocks, upload.restMode, upload.ergType,
                descriptionOf(upload.description), at, at,
            )
            state.templates[newId] = created
            return@add Reply.json(downloadOf(created))
        }
        val base = upload.baseUpdatedAt
        if (base != null && base != held.updatedAt) {
            throw Refusal(
                Reply.element(
                    buildJsonObject {
                        put(
                            "detail",
                            buildJsonObject {
                                put("reason", JsonPrimitive("stale"))
                                put("template", DomainJson.json.encodeToJsonElement(TemplateDownload.serializer(), downloadOf(held)))
                            },
                        )
                    },
                    412,
                ),
            )
        }
        val cost = versionCostOf(state, held, upload)
        if (cost != null && choice == null) {
            throw Refusal(
                Reply.element(
                    buildJsonObject { put("detail", DomainJson.json.encodeToJsonElement(VersionCost.serializer(), cost)) },
                    409,
                ),
            )
        }
        if (choice == "version") {
            held.history += TemplateVersion(held.version, held.title, held.blocks, held.ergType, state.stamp())
            held.version += 1
        }
        held.title = upload.title
        held.blocks = upload.blocks
        held.restMode = upload.restMode
        held.ergType = upload.ergType
        held.description = descriptionOf(upload.description)
        held.updatedAt = state.stamp(held.updatedAt)
        Reply.json(downloadOf(held))
    }

    routes.add("POST", "/v1/templates/{id}/version-cost") { call ->
        val upload = call.read<TemplateUpload>()
        val held = state.templates[call.uuid("id")]?.takeIf { it.owner == call.me.id }
        val cost = held?.let { versionCostOf(state, it, upload) }
        if (cost == null) Reply.noContent else Reply.json(cost)
    }

    routes.add("DELETE", "/v1/templates/{id}") { call ->
        val held = myTemplate(state, call)
        state.templates.remove(held.id)
        state.deletedTemplates[held.id] = call.me.id
        state.shares.values.removeAll { it == held.id }
        Reply.noContent
    }

    routes.add("POST", "/v1/templates/{id}/publish") { call ->
        val held = myTemplate(state, call)
        val code = state.shares.entries.firstOrNull { it.value == held.id }?.key
            ?: generateSequence { state.randomText(8, SHARE_ALPHABET) }.first { it !in state.shares }
                .also { state.shares[it] = held.id }
        Reply.json(PublishResult(code, "${state.baseUrl}/w/$code"))
    }

    routes.add("GET", "/v1/shared/{code}") { call ->
        val code = call.params.getValue("code").trim().uppercase()
        val held = state.shares[code]?.let { state.templates[it] } ?: throw Refusal(Reply.detail(404, "No workout is shared under that code."))
        val owner = state.accounts[held.owner]
        Reply.json(
            SharedWorkout(
                code = code,
                title = held.title,
                restMode = held.restMode,
                ergType = held.ergType,
                blocks = held.blocks,
                ownerName = owner?.let { it.displayName ?: it.username },
                alreadyMine = held.owner == call.me.id,
                description = held.description,
            ),
        )
    }
}

fun downloadOf(held: HeldTemplate): TemplateDownload = TemplateDownload(
    id = held.id,
    title = held.title,
    restMode = held.restMode,
    ergType = held.ergType,
    blocks = held.blocks,
    createdAt = held.createdAt,
    updatedAt = held.updatedAt,
    description = held.description,
)

private fun myTemplate(state: BackendState, call: Call): HeldTemplate =
    state.templates[call.uuid("id")]?.takeIf { it.owner == call.me.id }
        ?: throw Refusal(Reply.detail(404, "Template not found."))

private fun descriptionOf(element: JsonElement): String? =
    (element as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * What saving [upload] over [held] costs: null unless the current version has attempts and the
 * edit changes what is rowed (its blocks or rest mode) or its erg. Titles, descriptions and targets
 * change nothing rowed, so they are free.
 */
private fun versionCostOf(state: BackendState, held: HeldTemplate, upload: TemplateUpload): VersionCost? {
    val attempts = attemptsOn(state, held.owner, held.id, held.version)
    if (attempts == 0) return null
    val ergChanged = upload.ergType != held.ergType
    val structureChanged = structureOf(upload.blocks, upload.restMode) != structureOf(held.blocks, held.restMode)
    if (!ergChanged && !structureChanged) return null
    val times = if (attempts == 1) "once" else "$attempts times"
    val change = if (ergChanged) "Moving it to another erg" else "Changing what it rows"
    return VersionCost(
        attempts = attempts,
        ergChanged = ergChanged,
        title = "Start a new version?",
        body = "You've rowed this workout $times. $change starts a new version: past results stay with the old one " +
            "and aren't compared with the new one.",
    )
}

/** The rowed shape of a workout: its canonical blocks without ids and targets, and its rest mode. */
private fun structureOf(blocks: List<Block>, restMode: RestMode): JsonElement =
    JsonArray(
        listOf(
            withoutKeys(DomainJson.json.encodeToJsonElement(ListSerializer(Block.serializer()), WorkoutIdentity.canonical(blocks))),
            JsonPrimitive(restMode.raw),
        ),
    )

private fun withoutKeys(element: JsonElement): JsonElement = when (element) {
    is JsonObject -> JsonObject(element.filterKeys { it != "id" && it != "target" }.mapValues { withoutKeys(it.value) })
    is JsonArray -> JsonArray(element.map(::withoutKeys))
    else -> element
}

private const val SHARE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
