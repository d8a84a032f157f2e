package app.zenmerex.android.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.stubs.android.AndroidKeyStoreStandIn
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun keystore() = AndroidKeyStoreStandIn.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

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
        assert(app.container.defaults.string("root.tab") == "settings")
    }
}
