package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppButtonLookTest {
    @get:Rule
    val compose = createComposeRule()

    private fun pixels(tag: String): List<Int> {
        val map = compose.onNodeWithTag(tag).captureToImage().toPixelMap()
        return (0 until map.height).flatMap { y -> (0 until map.width).map { x -> map[x, y].hashCode() } }
    }

    @Test
    fun disabledButtonLooksDifferentFromEnabled() {
        compose.setContent {
            ZenmeRexTheme(darkTheme = false) {
                Column {
                    AppButton("Start", {}, Modifier.testTag("on"), variant = ButtonVariant.Primary)
                    AppButton("Start", {}, Modifier.testTag("off"), variant = ButtonVariant.Primary, enabled = false)
                }
            }
        }
        assertFalse(pixels("on") == pixels("off"))
    }

    @Test
    fun pressedButtonLooksDifferentFromResting() {
        compose.setContent {
            ZenmeRexTheme(darkTheme = false) {
                AppButton("Pair a monitor", {}, Modifier.testTag("button"))
            }
        }
        val resting = pixels("button")
        compose.onNodeWithTag("button").performTouchInput { down(center) }
        compose.waitForIdle()
        val pressed = pixels("button")
        compose.onNodeWithTag("button").performTouchInput { up() }
        assertFalse(resting == pressed)
    }
}
