package app.zenmerex.android.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.stubs.android.AndroidKeyStoreStandIn
import app.zenmerex.stubs.backend.StubBackend
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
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

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun firstStartShowsOnboardingThenTheTabs() {
        compose.onNodeWithText("Skip").assertExists().performClick()
        compose.onNodeWithText("History").assertExists()
        compose.onNodeWithText("Skip").assertDoesNotExist()
    }

    @Test
    fun theChosenTabSurvivesARestart() {
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.activityRule.scenario.recreate()
        val app = compose.activity.application as ZenmeRexApplication
        assertEquals("settings", app.container.defaults.string("root.tab"))
    }

    // As the system hands a link to the running single-top activity. The scenario knows its
    // activity by the launching intent, so that one is put back afterwards.
    private fun deliver(link: String) {
        val onNewIntent = MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        compose.activityRule.scenario.onActivity {
            val launch = it.intent
            onNewIntent.invoke(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            it.intent = launch
        }
    }

    @Test
    fun aClubLinkDeliveredAsAnIntentOpensItsDoor() {
        val code = backend.createClub("Tideway RC", "cox@example.test")
        compose.onNodeWithText("Skip").performClick()
        deliver("https://127.0.0.1/c/$code")
        waitFor("You've been sent a club link")
    }

    @Test
    fun aMailedSignInLinkDeliveredAsAnIntentSignsIn() {
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("You").performClick()
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
        compose.onNodeWithContentDescription("Email address").performTextInput("link@example.test")
        compose.onNode(hasText("Continue") and hasClickAction()).performClick()
        waitFor("Check your email")
        deliver(backend.lastLink("link@example.test")!!)
        waitFor("link@example.test")
        compose.onNodeWithText("Check your email").assertDoesNotExist()
    }
}
