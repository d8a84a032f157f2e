/*
 * Drives the Settings tab end to end against a StubBackend that starts once per class. show()
 * opens the active environment's realm, closes it when it leaves composition, and composes the tab
 * with device radios, a Simulator and the sign-in sheet under key(realm), so all of them are
 * rebuilt when the environment switches. Tests sign in with the code the backend issued, act
 * through tap and press, and then poll both the account in backend.state and the realm captured in
 * scope. The page shown is state owned by the test, so a test can switch pages mid-run.
 */
package app.zenmerex.android.ui.settings

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.app.LogbookConnection
import app.zenmerex.android.app.RealmScope
import app.zenmerex.android.app.SettingsTab
import app.zenmerex.android.app.ZenmeRexApplication
import app.zenmerex.android.app.rememberSettingsTabModel
import app.zenmerex.android.simulator.Simulator
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.ui.account.SignInSheet
import app.zenmerex.android.ui.connect.rememberDeviceRadios
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.withComponentActivity
import app.zenmerex.stubs.android.AndroidKeyStoreStandIn
import app.zenmerex.stubs.backend.StubBackend
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Settings tab on a real realm against the replacement backend, wired as the root wires it. */
@RunWith(AndroidJUnit4::class)
class SettingsTabTest {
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
    /**
     * One connection per test instance, shared by the composed tab and the test, which delivers
     * the redirect callback to it by hand.
     */
    private val logbook = LogbookConnection(AppEnvironment.authCallbackScheme)
    /**
     * Compose state read by SettingsTab; assigning it before or after show() changes the page
     * shown.
     */
    private var page by mutableStateOf(SettingsPage.Settings)
    private lateinit var scope: RealmScope
    private lateinit var simulator: Simulator

    /** The Settings tab as RootHost shows it: the active realm's scope, the tab and the sign-in sheet. */
    private fun show() = compose.setContent {
        val env by app.container.environment.activeFlow.collectAsState()
        val realm = remember(env) { app.container.openRealm(env).also { scope = it } }
        // Each realm opened by remember is closed when the environment changes or the content
        // leaves composition.
        DisposableEffect(realm) { onDispose { realm.close() } }
        key(realm) { Tab(realm) }
    }

    @Composable
    private fun Tab(realm: RealmScope) {
        // The sign-in sheet shows only while this is true: the model's onSignIn sets it and
        // dismissing the sheet clears it.
        var signingIn by remember { mutableStateOf(false) }
        val radios = rememberDeviceRadios(realm.defaults)
        // One Simulator per realm, fed the radios' stream and connection; it is captured so a test
        // can read isRunning.
        val demo = remember(realm) { Simulator(radios.stream, radios.connection, realm.coroutineScope, realm.defaults).also { simulator = it } }
        val model = rememberSettingsTabModel(realm, app.container.environment, demo, radios, logbook, onSignIn = { signingIn = true })
        ZenmeRexTheme(darkTheme = false) {
            SettingsTab(model, page, openPM5TestWalk = {}, openPM5Experiments = {})
            if (signingIn) {
                // A completed sign-in refreshes the model, so the tab shows the new account.
                SignInSheet(realm.account, realm.credentials.backendURL, onDismiss = { signingIn = false }, onSignedIn = { model.refresh() })
            }
        }
    }

    private fun signIn(email: String) = runBlocking {
        val realm = app.container.openRealm(app.container.environment.active)
        realm.account.requestCode(email)
        // !! fails the test if the backend issued no code for this email.
        realm.account.signIn(email, backend.lastCode(email)!!)
        realm.close()
    }

    private fun account(email: String) = synchronized(backend.state) { backend.state.accountByEmail(email)!! }

    // The main looper only runs when asked to under Robolectric, so each check lets it run first.
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /** Presses a button of a sheet or an alert (no scrolling there). */
    private fun press(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()

    @Test
    fun signsInWithTheMailedCodeShowsTheNameAndSignsOut() {
        // The sign-in row is on the You page.
        page = SettingsPage.You
        show()
        tap("Sign in")
        compose.onNodeWithContentDescription("Email address").performTextInput("ada@example.test")
        press("Continue")
        waitFor("Check your email")
        // Typing the issued code completes sign-in, after which the email appears.
        compose.onNodeWithContentDescription("Sign-in code").performTextInput(backend.lastCode("ada@example.test")!!)
        waitFor("ada@example.test")
        page = SettingsPage.Settings
        waitFor("Display name")
        // The display name is expected to be the part of the email before the @.
        compose.onNodeWithText("ada").assertExists()

        tap("Sign out")
        press("Sign out")
        waitFor("Needs an ZenmeRex account first")
        // Signing out must clear the realm's credentials, not only the screen.
        assertFalse(scope.credentials.isSignedIn)
    }

    @Test
    fun aFiveKilometreBenchmarkReachesTheServer() {
        signIn("bea@example.test")
        page = SettingsPage.You
        show()
        waitFor("bea@example.test")
        tap("Not set")
        // 19:30 is read as minutes and seconds: 19 × 60 + 30 = 1170, the value the server must
        // then hold for the rower.
        compose.onNodeWithContentDescription("5 km benchmark · RowErg").performTextInput("19:30")
        press("Done")
        until { account("bea@example.test").pb5kByErg["rower"] == 1170 }
    }

    @Test
    fun withdrawingHeartRateConsentReachesTheServer() {
        signIn("cy@example.test")
        // Consent is granted on the server before the tab composes, so the tab starts in the
        // consented state.
        synchronized(backend.state) { account("cy@example.test").hrConsentSince = backend.state.stamp() }
        show()
        waitFor("Stored with your agreement · turning off deletes it")
        tap("Heart-rate data")
        press("Withdraw")
        until { account("cy@example.test").hrConsentSince == null }
        waitFor("Health data · stored only if you allow it")
        // Withdrawing clears both the server's consent stamp and the realm's allowed flag.
        assertFalse(scope.hrConsent.allowed)
    }

    @Test
    fun connectsAndDisconnectsTheLogbook() {
        signIn("dee@example.test")
        show()
        tap("Connect Concept2 Logbook")
        // isConnecting turns true once the connect flow has started the browser activity read
        // below.
        until { logbook.isConnecting }
        // The Custom Tab's page: the stand-in consent page redirects to the app's callback, which
        // MainActivity hands to the connection.
        val page = shadowOf(app).nextStartedActivity.data.toString()
        // Redirects are not followed, so the Location header holding the app callback can be read
        // and delivered by hand; deliver returns true when the connection accepts it.
        val http = URL(page).openConnection() as HttpURLConnection
        http.instanceFollowRedirects = false
        val callback = http.getHeaderField("Location")
        assertTrue(logbook.deliver(callback))
        until { account("dee@example.test").logbookConnected }
        waitFor("Concept2 Logbook")

        // Once connected, the same row opens the disconnect dialog.
        tap("Concept2 Logbook")
        press("Disconnect")
        until { !account("dee@example.test").logbookConnected }
        waitFor("Connect Concept2 Logbook")
    }

    @Test
    fun switchingEnvironmentShowsTheOtherRealmEmpty() {
        signIn("eve@example.test")
        show()
        waitFor("eve@example.test")
        tap("Developer tools")
        // One control for screen readers: its action moves it from the active Preview to Production.
        compose.onNodeWithContentDescription("Environment").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        press("Switch to Production")
        // The container's active environment changes, which recomposes show() with a fresh realm.
        until { app.container.environment.active == AppEnvironment.Production }
        waitFor("Needs an ZenmeRex account first")
        // scope now holds the Production realm, whose credentials have no sign-in.
        assertEquals(AppEnvironment.Production.raw, scope.realm.name)
        assertFalse(scope.credentials.isSignedIn)
        compose.onNodeWithText("eve@example.test").assertDoesNotExist()
    }

    @Test
    fun startsTheDemoErg() {
        show()
        tap("Developer tools")
        tap("Start simulator")
        // Both the status label and the simulator's own flag must report running.
        waitFor("● Running")
        assertTrue(simulator.isRunning.value)
        tap("Stop simulator")
        until { !simulator.isRunning.value }
    }
}
