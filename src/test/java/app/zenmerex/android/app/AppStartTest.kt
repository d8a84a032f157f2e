/*
 * Runs MainActivity end to end under Robolectric against a StubBackend that all tests in the class
 * share. The companion starts the backend and points the app at it before any activity launches.
 * Each test then drives the UI through the compose rule, usually skipping onboarding first. Waits
 * go through waitFor, which idles the main looper between checks. Links reach the running activity
 * through deliver, and two tests reach the emailed-code step through askForSignIn.
 */
package app.zenmerex.android.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.stubs.android.AndroidKeyStoreStandIn
import app.zenmerex.stubs.backend.HeldTemplate
import app.zenmerex.stubs.backend.StubBackend
import java.util.UUID
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    /**
     * One backend serves every test in the class. It is started once here and stopped once after
     * the last test.
     */
    companion object {
        private val backend = StubBackend()

        @BeforeClass
        @JvmStatic
        fun start() {
            // The keystore and the backend URL property must be in place before the rule launches
            // MainActivity, and @BeforeClass runs before that launch.
            AndroidKeyStoreStandIn.install()
            backend.start()
            System.setProperty(AppEnvironment.BACKEND_URL_PROPERTY, backend.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stop() = backend.stop()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each poll first runs whatever is queued on the main looper, then checks for a node with
     * exactly this text. If none appears within 10,000 ms, waitUntil fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun firstStartShowsOnboardingThenTheTabs() {
        compose.onNodeWithText("Skip").assertExists().performClick()
        compose.onNodeWithText("History").assertExists()
        // Skip must be gone after the tap, which shows that onboarding closed and did not just sit
        // under the tabs.
        compose.onNodeWithText("Skip").assertDoesNotExist()
    }

    @Test
    fun theChosenTabSurvivesARestart() {
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("Settings").performClick()
        // The check reads the stored "root.tab" value from the container's defaults, not from the
        // screen, so it tests what was saved across the recreate.
        compose.activityRule.scenario.recreate()
        val app = compose.activity.application as ZenmeRexApplication
        assertEquals("settings", app.container.defaults.string("root.tab"))
    }

    // As the system hands a link to the running single-top activity. The scenario knows its
    // activity by the launching intent, so that one is put back afterwards.
    private fun deliver(link: String) {
        // onNewIntent is protected, so it is called by reflection. getDeclaredMethod finds it only
        // if MainActivity declares it itself; otherwise this throws NoSuchMethodException.
        val onNewIntent = MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        compose.activityRule.scenario.onActivity {
            val launch = it.intent
            onNewIntent.invoke(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            it.intent = launch
        }
    }

    @Test
    fun aClubLinkDeliveredAsAnIntentOpensItsDoor() {
        // createClub returns the code that goes after /c/ in the link delivered below.
        val code = backend.createClub("Tideway RC", "cox@example.test")
        compose.onNodeWithText("Skip").performClick()
        deliver("https://127.0.0.1/c/$code")
        waitFor("You've been sent a club link")
    }

    @Test
    fun signingInOnAFreshInstallBringsTheAccountsWorkouts() {
        // The account and its template are added while the state's lock is held, so any code that
        // takes the same lock sees both or neither.
        synchronized(backend.state) {
            val owner = backend.state.newAccount("two@example.test").id
            val piece = BlockEntry.Work(id = UUID.randomUUID(), target = null, duration = Duration.Distance(2000))
            val at = backend.state.stamp()
            // One block holding one 2000 distance work piece, with the same stamp used for created
            // and modified.
            val template = HeldTemplate(UUID.randomUUID(), owner, "Saved elsewhere", listOf(Block(UUID.randomUUID(), 1, listOf(piece))), RestMode.Timed, ErgType.Rower, null, at, at)
            backend.state.templates[template.id] = template
        }
        askForSignIn("two@example.test")
        // lastCode is nullable. The !! fails the test at once if no code was sent to this address.
        compose.onNodeWithContentDescription("Sign-in code").performTextInput(backend.lastCode("two@example.test")!!)
        waitFor("two@example.test")
        compose.onNodeWithText("Erg").performClick()
        waitFor("Saved elsewhere")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theDarkAppearanceShowsAtOnce() {
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("Settings").performClick()
        // Light is measured first, on the Settings tab, as the baseline.
        val light = brightness()
        // One control for screen readers: each action moves it on, Auto to Light to Dark.
        val appearance = compose.onNodeWithContentDescription("Appearance").performScrollTo()
        repeat(2) { appearance.performSemanticsAction(SemanticsActions.OnClick) }
        compose.waitForIdle()
        // Dark must be below half the light value. For example, a light of 230 needs a dark value
        // under 115.
        assertTrue(brightness() < light / 2)
    }

    /** The mean brightness (0 to 255) of the screen as drawn. */
    private fun brightness(): Int {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing must happen on the UI thread, so the decor view is drawn into the bitmap there.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // Each pixel counts as the mean of its three channels, so red 255, green 0, blue 0 gives
        // 85. The sum is a Long so a full screen of pixels cannot overflow, and the final division
        // truncates.
        return pixels.sumOf { (Color.red(it) + Color.green(it) + Color.blue(it)) / 3L }.div(pixels.size).toInt()
    }

    @Test
    fun aMailedSignInLinkDeliveredAsAnIntentSignsIn() {
        askForSignIn("link@example.test")
        deliver(backend.lastLink("link@example.test")!!)
        waitFor("link@example.test")
        // With the link handled, the "Check your email" sheet must be gone, not just covered.
        compose.onNodeWithText("Check your email").assertDoesNotExist()
    }

    /** From the first screen: the You tab's sign-in sheet, asked for a code for [email]. */
    private fun askForSignIn(email: String) {
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("You").performClick()
        // Matching on the text and a click action together picks the one tappable node; onNode
        // fails if more than one node matches.
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
        compose.onNodeWithContentDescription("Email address").performTextInput(email)
        compose.onNode(hasText("Continue") and hasClickAction()).performClick()
        waitFor("Check your email")
    }
}
