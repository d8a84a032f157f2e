/*
 * Drives SignInSheetContent through a fake SignInActions that only records its calls. The test
 * checks three things: Continue stays disabled until an email is typed, the email is trimmed
 * before a code is requested, and entering a code sends digits only. After the sign-in succeeds,
 * the sheet reports success once and dismisses itself once.
 */
package app.zenmerex.android.ui.account

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
class SignInSheetTest {
    /**
     * This rule is not annotated itself; it runs inside the chain that withComponentActivity
     * builds.
     */
    val compose = createComposeRule()

    // The manifest declares no ComponentActivity for the compose rule to launch, so it is
    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    /**
     * Records every request, and signIn always reports success.
     */
    private class FakeActions : SignInActions {
        val requested = mutableListOf<String>()
        val signIns = mutableListOf<Pair<String, String>>()
        override suspend fun requestCode(email: String) { requested += email }
        override suspend fun signIn(email: String, code: String): Boolean {
            signIns += email to code
            return true
        }
    }

    @Test
    fun asksForAnEmailThenACodeAndSignsIn() {
        val actions = FakeActions()
        val signedIn = mutableListOf<Boolean>()
        var dismissed = 0
        compose.setContent {
            ZenmeRexTheme(darkTheme = false) {
                SignInSheetContent(
                    actions = actions,
                    backendUrl = "https://example.test",
                    onDismiss = { dismissed++ },
                    onSignedIn = { signedIn += it },
                )
            }
        }
        // Matching by click action as well as text keeps this to the button rather than any other
        // text node reading Continue.
        val continueButton = compose.onNode(hasClickAction() and hasText("Continue"))
        // Disabled while the email field is empty.
        continueButton.assertIsNotEnabled()

        // Surrounding spaces are typed on purpose; the request below expects the trimmed address.
        compose.onNodeWithContentDescription("Email address").performTextInput("  rower@example.test ")
        compose.onNodeWithText("Continue").performClick()
        compose.waitForIdle()
        assertEquals(listOf("rower@example.test"), actions.requested)

        compose.onNodeWithText("Check your email").assertExists()
        // The code is typed with dashes, and no button is pressed afterwards.
        compose.onNodeWithContentDescription("Sign-in code").performTextInput("12-34-56")
        compose.waitForIdle()

        // Entering the code alone started the sign-in, with the dashes removed: "12-34-56" became
        // "123456".
        assertEquals(listOf("rower@example.test" to "123456"), actions.signIns)
        assertEquals(listOf(true), signedIn)
        // A successful sign-in reports true once and closes the sheet exactly once.
        assertEquals(1, dismissed)
    }
}
