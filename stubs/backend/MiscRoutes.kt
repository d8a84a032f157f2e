// A replacement of the app's backend for local runs and tests: diagnostics, signed web links, the
// Logbook connection (its connect page stands in for Concept2's and hands back to the app), the
// connection guide and the public pages.
package app.zenmerex.stubs.backend

import app.zenmerex.android.sync.ConnectUrlResponse
import app.zenmerex.android.sync.ConnectionGuideWire
import app.zenmerex.android.sync.DiagnosticsUpload
import app.zenmerex.android.sync.LogbookState
import app.zenmerex.android.sync.WebLinkBody
import app.zenmerex.android.sync.WebLinkOut
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

fun miscRoutes(routes: Routes, state: BackendState) {
    routes.add("POST", "/v1/diagnostics") { call ->
        val upload = call.read<DiagnosticsUpload>()
        if (upload.reason !in setOf("auto", "manual", "failure")) {
            throw Refusal(Reply.detail(422, "reason must be auto, manual or failure."))
        }
        state.diagnostics += ReceivedDiagnostics(call.me.id, state.stamp(), upload)
        println("[stub-backend] diagnostics from ${upload.installId} (${upload.reason}, ${upload.lines.size} lines)")
        Reply.noContent
    }

    routes.add("POST", "/v1/web-link", signedIn = false) { call ->
        val path = call.read<WebLinkBody>().path
        if (!path.startsWith("/")) throw Refusal(Reply.detail(422, "path must start with /."))
        // A signed-out caller gets the plain page.
        val account = call.account ?: return@add Reply.json(WebLinkOut("${state.baseUrl}$path"))
        val code = state.randomText(24).also { state.pageCodes[it] = account.id }
        Reply.json(WebLinkOut("${state.baseUrl}$path${if ('?' in path) '&' else '?'}t=$code"))
    }

    // ── Logbook ──
    routes.add("GET", "/v1/logbook/connect-url") { call ->
        val code = state.randomText(24).also { state.pageCodes[it] = call.me.id }
        Reply.json(ConnectUrlResponse("${state.baseUrl}/logbook/connect?state=$code"))
    }

    routes.add("POST", "/v1/logbook/disconnect") { call ->
        call.me.logbookConnected = false
        Reply.json(LogbookState(logbookConnected = false))
    }

    routes.add("GET", "/logbook/connect", signedIn = false) { call ->
        val account = call.query["state"]?.let { state.pageCodes.remove(it) }?.let { state.accounts[it] }
        if (account == null) {
            val message = URLEncoder.encode("This connect link has expired. Start again from the app.", "UTF-8").replace("+", "%20")
            Reply.redirect("zenmerex://logbook?error=$message")
        } else {
            // The account counts as connected as soon as the one-time code matches, with no
            // Concept2 sign-in and no token exchange, unlike the Concept2 Logbook API, which
            // connects an account through an OAuth authorization.
            account.logbookConnected = true
            Reply.redirect("${account.scheme}://logbook?connected")
        }
    }

    // ── Connection guide ──
    routes.add("GET", "/v1/connection-guide") { call -> Reply.json(guideOf(state, call.me)) }

    routes.add("PUT", "/v1/connection-guide") { call ->
        val me = call.me
        val answers = Json.parseToJsonElement(call.text.ifBlank { "{}" }).jsonObject
        answers["platforms"]?.let { me.guidePlatforms = textOf(it) }
        answers["arrived"]?.let { me.guideArrived = textOf(it) }
        Reply.json(guideOf(state, me))
    }

    routes.add("POST", "/v1/connection-guide/test-session") { call ->
        call.me.guideTestSent = true
        Reply.json(guideOf(state, call.me))
    }

    routes.add("DELETE", "/v1/connection-guide/test-session") { call ->
        call.me.guideTestSent = false
        Reply.json(guideOf(state, call.me))
    }

    // ── Public pages ──
    for (page in listOf("privacy", "terms", "support")) {
        routes.add("GET", "/$page", signedIn = false) { call ->
            val account = call.query["t"]?.let { state.pageCodes.remove(it) }?.let { state.accounts[it] }
            val who = account?.let { "<p>Signed in as ${escapeHtml(it.email)}.</p>" }.orEmpty()
            Reply.html(page.replaceFirstChar { it.uppercase() }, "<h1>${page.replaceFirstChar { it.uppercase() }}</h1>$who")
        }
    }

    routes.add("GET", "/w/{code}", signedIn = false) { call ->
        val code = call.params.getValue("code").trim().uppercase()
        val held = state.shares[code]?.let { state.templates[it] }
            ?: return@add Reply.html("Not found", "<h1>No workout is shared under that code.</h1>", status = 404)
        val owner = state.accounts[held.owner]?.let { it.displayName ?: it.username }.orEmpty()
        Reply.html(
            held.title,
            "<h1>${escapeHtml(held.title)}</h1><p>Shared by ${escapeHtml(owner)}. Open it in ZenmeRex with the code $code.</p>",
        )
    }
}

private fun textOf(element: JsonElement): String? =
    if (element is JsonNull) null else (element as? JsonPrimitive)?.content

private fun guideOf(state: BackendState, account: Account) = ConnectionGuideWire(
    logbookConnected = account.logbookConnected,
    platforms = account.guidePlatforms,
    arrived = account.guideArrived,
    hasPushedSession = state.sessions.values.any { it.owner == account.id },
    testSent = account.guideTestSent,
)
