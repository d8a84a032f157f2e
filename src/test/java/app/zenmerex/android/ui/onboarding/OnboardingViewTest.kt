/*
 * Walks OnboardingView page by page through its buttons, recording each callback into a list and
 * checking the order they fired in. A second test checks that Skip on the first page finishes at
 * once.
 */
package app.zenmerex.android.ui.onboarding

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.withComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class OnboardingViewTest {
    /**
     * Not annotated as a rule itself; it runs only through the chain built from it below.
     */
    val compose = createComposeRule()

    // The manifest declares no ComponentActivity for the compose rule to launch, so it is
    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    @Test
    fun walksThePagesAndFinishes() {
        // Each callback appends a tag, so the final list shows both which callbacks ran and in
        // what order.
        val calls = mutableListOf<String>()
        compose.setContent {
            ZenmeRexTheme(darkTheme = false) {
                OnboardingView(
                    onRequestBluetooth = { calls += "bluetooth" },
                    onDiagnostics = { calls += "diagnostics $it" },
                    onCreateAccount = { calls += "account" },
                    onFinish = { calls += "finish" },
                    onSetBenchmark = { calls += "benchmark" },
                )
            }
        }
        compose.onNodeWithText("Welcome to the world of ZenmeRex.").assertExists()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Turn on Bluetooth.").assertExists()
        // Allowing Bluetooth fires its callback and moves on to the diagnostics page.
        compose.onNodeWithText("Allow Bluetooth").performClick()
        compose.onNodeWithText("Help us fix problems with your erg.").assertExists()
        // Declining diagnostics is recorded as "diagnostics false", from the callback's argument.
        compose.onNodeWithText("Not now").performClick()
        compose.onNodeWithText("Your 5 km sets the pace.").assertExists()
        // The benchmark page shows both the 5000 m and 500 m labels before the time is set.
        compose.onNodeWithText("5000 m").assertExists()
        compose.onNodeWithText("500 m").assertExists()
        compose.onNodeWithText("Set my 5 km time").performClick()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Results that travel.").assertExists()
        // The last page has no Skip; it offers account creation instead.
        compose.onNodeWithText("Skip").assertDoesNotExist()
        compose.onNodeWithText("Create an ZenmeRex account").performClick()
        // Choosing to create an account later still counts as finishing, after the account
        // callback has fired.
        compose.onNodeWithText("Skip, create account later").performClick()

        assertEquals(listOf("bluetooth", "diagnostics false", "benchmark", "account", "finish"), calls)
    }

    @Test
    fun skipFinishesFromTheFirstPage() {
        // Counts calls, so the assertion also catches onFinish firing twice.
        var finished = 0
        compose.setContent {
            // Only onFinish is passed; the other callbacks keep their defaults.
            ZenmeRexTheme(darkTheme = false) { OnboardingView(onFinish = { finished++ }) }
        }
        compose.onNodeWithText("Skip").performClick()
        assertEquals(1, finished)
    }
}
