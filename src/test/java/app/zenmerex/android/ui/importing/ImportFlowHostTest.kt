package app.zenmerex.android.ui.importing

import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.app.ImportFlowHost
import app.zenmerex.android.app.LogbookConnection
import app.zenmerex.android.app.RealmScope
import app.zenmerex.android.app.ZenmeRexApplication
import app.zenmerex.android.domain.Recording
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.SessionUpload
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.withComponentActivity
import app.zenmerex.stubs.android.AndroidKeyStoreStandIn
import app.zenmerex.stubs.backend.StubBackend
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The import flow on a real realm against the replacement backend, hosted as the root hosts it. */
@RunWith(AndroidJUnit4::class)
class ImportFlowHostTest {
    companion object {
        private val backend = StubBackend()

        @BeforeClass
        @JvmStatic
        fun start() {
            AndroidKeyStoreStandIn.install()
            backend.start()
            System.setProperty(AppEnvironment.BACKEND_URL_PROPERTY, backend.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stop() = backend.stop()
    }

    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    private val app get() = ApplicationProvider.getApplicationContext<ZenmeRexApplication>()
    private val logbook = LogbookConnection(AppEnvironment.authCallbackScheme)
    private lateinit var scope: RealmScope

    /** The photo picker answers with [picked] at once, as the system picker does once photos are chosen. */
    private fun pickerAnswering(picked: List<Uri>) = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked)
            }
        }
    }

    /** The import flow as the root opens it, on the active realm. */
    private fun show(picked: List<Uri> = emptyList()) = compose.setContent {
        val realm = remember { app.container.openRealm(app.container.environment.active).also { scope = it } }
        DisposableEffect(realm) { onDispose { realm.close() } }
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerAnswering(picked)) {
            ZenmeRexTheme(darkTheme = false) { ImportFlowHost(realm, onDismiss = {}, logbook = logbook) }
        }
    }

    private fun signIn(email: String) = runBlocking {
        val realm = app.container.openRealm(app.container.environment.active)
        realm.account.requestCode(email)
        realm.account.signIn(email, backend.lastCode(email)!!)
        realm.close()
    }

    /** Follows the stand-in consent page [page] to the app's callback and hands it to the connection. */
    private fun consent(page: String) {
        val http = URL(page).openConnection() as HttpURLConnection
        http.instanceFollowRedirects = false
        assertTrue(logbook.deliver(http.getHeaderField("Location")))
    }

    /** A session rowed in the app and uploaded by [realm]: [title] (null for a free row), [metres] in [seconds], on [day]. */
    private fun upload(title: String?, metres: Double, seconds: Double, day: String, realm: RealmScope = scope) = runBlocking {
        val started = Instant.parse("${day}T07:00:00Z")
        realm.client.uploadSession(
            SessionUpload(
                id = UUID.randomUUID(), startedAt = started, endedAt = started.plusSeconds(seconds.toLong()),
                templateTitleSnapshot = title, distanceMeters = metres, elapsedSeconds = seconds,
                recording = Recording(startedAt = started),
            ),
        )
    }

    // The main looper only runs when asked to under Robolectric, so each check lets it run first.
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun connectsTheLogbookThenBrowsesItByWorkoutAndByDate() {
        signIn("lena@example.test")
        show()
        tap("Connect your Logbook")
        // The Custom Tab's page: the stand-in consent page redirects to the app's callback, which
        // MainActivity hands to the connection.
        until { logbook.isConnecting && shadowOf(app).peekNextStartedActivity() != null }
        consent(shadowOf(app).nextStartedActivity.data.toString())
        waitFor("Browse the Logbook")

        upload("Steady 5k", 5000.0, 1210.0, "2025-02-01")
        upload("Steady 5k", 5000.0, 1195.0, "2025-02-08")
        upload("8 x 500m", 4000.0, 1080.0, "2025-02-05")
        upload(null, 2200.0, 600.0, "2025-02-03")
        tap("Browse the Logbook")
        waitFor("Steady 5k")
        assertTrue(shows("8 x 500m"))
        assertTrue(shows("2 sessions · last 2025-02-08"))

        // The axis segments take a touch rather than a click action.
        compose.onAllNodesWithText("By date", useUnmergedTree = true).onFirst().performClick()
        waitFor("EVERY RESULT")
        assertTrue(shows("4"))
        assertTrue(shows("No workout name"))
    }

    @Test
    fun importsALogbookGroupIntoANewWorkoutWithItsResults() {
        signIn("mo@example.test")
        val realm = app.container.openRealm(app.container.environment.active)
        // Connected through the server's connect URL, as the consent page does it.
        consent(runBlocking { realm.client.logbookConnectURL() })
        upload("Steady 5k", 5000.0, 1210.0, "2025-03-01", realm)
        upload("Steady 5k", 5000.0, 1190.0, "2025-03-08", realm)
        realm.close()
        show()
        waitFor("Browse the Logbook")
        tap("Browse the Logbook")
        waitFor("Steady 5k")
        tap("Steady 5k")
        waitFor("Save & import 2 sessions")
        tap("Save & import 2 sessions")
        // Back in the browser, the group now offers the workout it went into.
        waitFor("YOU HAVE THIS")

        val saved = runBlocking { scope.templates.fetchAll() }.single { it.title == "Steady 5k" }
        val history = runBlocking { scope.client.fetchWorkoutHistory(saved.id) }
        assertEquals(2, history.attempts.size)
        assertEquals(listOf(1190.0, 1210.0), history.attempts.mapNotNull { it.value }.sorted())
    }

    @Test
    fun aPickedScreenshotOpensTheEditorForReview() {
        signIn("noor@example.test")
        val shot = File(app.cacheDir, "ergzone.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)) }
        show(picked = listOf(Uri.fromFile(shot)))
        tap("Select photos")
        waitFor("• Nothing could be read from the screenshot on this server — build the workout here by hand.")
        // Once the Logbook has been asked for past results, the foot names what saving does.
        waitFor("Save workout")
        assertTrue(shows("Cancel"))
    }
}
