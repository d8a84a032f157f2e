// A replacement of the app's backend for local runs and tests: an HTTP server on 127.0.0.1 that
// keeps everything in memory and answers the paths the app's SyncClient calls. This file holds the
// server itself (start/stop, the update gate, routing) and `main`.
package app.zenmerex.stubs.backend

import app.zenmerex.android.domain.DomainJson
import app.zenmerex.android.sync.ClientVersion
import app.zenmerex.android.sync.UpgradeRequiredBody
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.serializer

/**
 * The replacement backend. [start] binds 127.0.0.1 on [port] (0 picks a free one, kept for later
 * restarts, so a test can take the server down and bring it back with its data); [stop] closes it.
 */
class StubBackend(private var port: Int = 0) {
    /** Everything the server holds; tests may read it. */
    val state = BackendState()

    /** Clients whose build (the number in parentheses of the client header) is below this get 426. */
    @Volatile var minimumBuild: Int = 0

    /** Clients below this build are told an update is recommended. */
    @Volatile var recommendedBuild: Int = 0

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val routes = Routes()

    init {
        accountRoutes(routes, state)
        sessionRoutes(routes, state)
        templateRoutes(routes, state)
        libraryRoutes(routes, state)
        clubRoutes(routes, state)
        clubAdminRoutes(routes, state)
        miscRoutes(routes, state)
        importRoutes(routes, state)
        comparisonRoutes(routes, state)
    }

    /** Where the server listens, e.g. `http://127.0.0.1:8787`. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** The last sign-in code mailed to [email], or null. */
    fun lastCode(email: String): String? = synchronized(state) { state.mailed[normalEmail(email)]?.code }

    /**
     * Makes a club named [name] with the account of [adminEmail] (made when new) as its owner and
     * admin, as the club's web settings would; returns the club's join code (ROW-XXXX). An [official]
     * club's workouts are the official programme.
     */
    fun createClub(name: String, adminEmail: String, official: Boolean = false): String =
        synchronized(state) { createClubFor(state, name, adminEmail, official).code }

    /** The last sign-in link mailed to [email], or null. */
    fun lastLink(email: String): String? = synchronized(state) { state.mailed[normalEmail(email)]?.link }

    @Synchronized
    fun start(): StubBackend {
        if (server != null) return this
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val pool = Executors.newFixedThreadPool(4)
        http.executor = pool
        http.createContext("/") { exchange -> serve(exchange) }
        http.start()
        port = http.address.port
        state.baseUrl = baseUrl
        server = http
        executor = pool
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            answer(exchange)
        } catch (error: Exception) {
            System.err.println("[stub-backend] ${exchange.requestMethod} ${exchange.requestURI}: $error")
            Reply.detail(500, "Internal error: ${error.message}")
        }
        try {
            val headers = exchange.responseHeaders
            headers.set("Content-Type", reply.contentType)
            if (recommendedBuild > 0) {
                val build = clientBuild(exchange)
                headers.set(ClientVersion.UPDATE_HEADER, if (build != null && build < recommendedBuild) "recommended" else "none")
            }
            if (minimumBuild > 0) headers.set(ClientVersion.MIN_HEADER, minimumBuild.toString())
            reply.headers.forEach { (name, value) -> headers.set(name, value) }
            val body = reply.body
            exchange.sendResponseHeaders(reply.status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        } finally {
            exchange.close()
        }
    }

    private fun answer(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.rawPath
        val build = clientBuild(exchange)
        if (path.startsWith("/v1/") && build != null && build < minimumBuild) {
            return Reply.json(
                UpgradeRequiredBody(
                    detail = "This version of ZenmeRex is no longer supported. Update the app to keep syncing.",
                    storeUrl = STORE_URL,
                ),
                status = 426,
            )
        }
        val method = exchange.requestMethod.uppercase()
        val segments = path.trim('/').split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val (route, params) = routes.find(method, segments) ?: return Reply.detail(404, "Not found.")
        val call = Call(
            method = method,
            params = params,
            query = query(exchange.requestURI.rawQuery),
            body = exchange.requestBody.use { it.readBytes() },
            bearer = exchange.requestHeaders.getFirst("Authorization")
                ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim(),
        )
        return synchronized(state) {
            val account = call.bearer?.let { state.tokens[it] }?.let { state.accounts[it] }
            if (route.signedIn && account == null) {
                Reply.detail(401, "Sign in again.")
            } else {
                try {
                    route.handler(call.copy(account = account))
                } catch (refusal: Refusal) {
                    refusal.reply
                } catch (error: SerializationException) {
                    Reply.detail(422, "Unreadable body: ${error.message}")
                } catch (error: IllegalArgumentException) {
                    Reply.detail(422, "Unreadable request: ${error.message}")
                }
            }
        }
    }

    private fun clientBuild(exchange: HttpExchange): Int? =
        exchange.requestHeaders.getFirst(ClientVersion.HEADER)
            ?.let { BUILD.find(it)?.groupValues?.get(1)?.toIntOrNull() }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

    private companion object {
        val BUILD = Regex("""\((\d+)\)""")
        const val STORE_URL = "https://play.google.com/store/apps/details?id=app.zenmerex.android"
    }
}

/** One request as a route sees it: path parameters by name, query, body, and the signed-in account. */
data class Call(
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: ByteArray,
    val bearer: String?,
    val account: Account? = null,
) {
    /** The signed-in account (routes that need one only run with one). */
    val me: Account get() = account ?: throw Refusal(Reply.detail(401, "Sign in again."))

    val text: String get() = body.toString(Charsets.UTF_8)

    inline fun <reified T> read(): T = DomainJson.json.decodeFromString(serializer<T>(), text)

    /** The path parameter [name] as a UUID (any case); 404 when it isn't one. */
    fun uuid(name: String): java.util.UUID =
        runCatching { java.util.UUID.fromString(params.getValue(name)) }.getOrNull()
            ?: throw Refusal(Reply.detail(404, "Not found."))
}

/** An answer: status, body bytes, content type and extra headers. */
class Reply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        inline fun <reified T> json(value: T, status: Int = 200): Reply =
            Reply(status, DomainJson.json.encodeToString(serializer<T>(), value).toByteArray())

        fun element(value: JsonElement, status: Int): Reply = Reply(status, value.toString().toByteArray())

        /** `{"detail": "text"}`, the error body the app shows. */
        fun detail(status: Int, text: String): Reply =
            element(buildJsonObject { put("detail", JsonPrimitive(text)) }, status)

        /** `{"detail": {"reason": reason}}`. */
        fun reason(status: Int, reason: String): Reply =
            element(buildJsonObject { put("detail", buildJsonObject { put("reason", JsonPrimitive(reason)) }) }, status)

        val noContent: Reply get() = Reply(204)

        fun html(title: String, body: String, status: Int = 200): Reply = Reply(
            status,
            "<!doctype html><html><head><meta charset=\"utf-8\"><title>${escapeHtml(title)}</title></head><body>$body</body></html>".toByteArray(),
            contentType = "text/html; charset=utf-8",
        )

        fun redirect(location: String): Reply = Reply(302, contentType = "text/plain", headers = mapOf("Location" to location))
    }
}

/** Thrown by a route to answer with [reply] at once. */
class Refusal(val reply: Reply) : RuntimeException(null, null, false, false)

/** One route: method, path pattern (`{name}` segments are parameters), whether it needs a token. */
class Route(val method: String, val pattern: List<String>, val signedIn: Boolean, val handler: (Call) -> Reply)

/** The route table; the first route whose method and pattern match a request answers it. */
class Routes {
    private val all = mutableListOf<Route>()

    fun add(method: String, pattern: String, signedIn: Boolean = true, handler: (Call) -> Reply) {
        all += Route(method, pattern.trim('/').split('/').filter { it.isNotEmpty() }, signedIn, handler)
    }

    fun find(method: String, segments: List<String>): Pair<Route, Map<String, String>>? {
        for (route in all) {
            if (route.method != method || route.pattern.size != segments.size) continue
            val params = mutableMapOf<String, String>()
            val matches = route.pattern.indices.all { i ->
                val part = route.pattern[i]
                if (part.startsWith("{")) {
                    params[part.trim('{', '}')] = segments[i]
                    true
                } else {
                    part == segments[i]
                }
            }
            if (matches) return route to params
        }
        return null
    }
}

fun escapeHtml(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

fun normalEmail(email: String): String = email.trim().lowercase()

/**
 * Starts the replacement backend on 127.0.0.1 and blocks. The port comes from the first argument,
 * else the system property `port`, else 8787.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("port")?.toIntOrNull() ?: 8787
    val backend = StubBackend(port).start()
    println("ZenmeRex replacement backend listening on ${backend.baseUrl}")
    println("Point the app at it with -Dzenmerex.backendUrl=${backend.baseUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    CountDownLatch(1).await()
}
