/*
 * Checks AppButton's look by its pixels. Robolectric's native graphics mode draws the activity's
 * decor view into a software bitmap, the pixels inside a tagged node's window bounds are cut out,
 * and two states of a button are compared. A test passes as soon as any pixel differs.
 */
package app.zenmerex.android.ui.shared

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
    /**
     * An activity-backed rule, so the test can reach the activity's window and draw it.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules = withComponentActivity(compose)

    /** The button's pixels, drawn in software from the activity's window. */
    private fun pixels(tag: String): List<Int> {
        // Waits for composition and layout, so the view has its final size before drawing.
        compose.waitForIdle()
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread, where the view tree has to be touched.
        compose.runOnUiThread { root.draw(Canvas(bitmap)) }
        val bounds = compose.onNodeWithTag(tag).fetchSemanticsNode().boundsInWindow
        val width = bounds.width.toInt()
        val height = bounds.height.toInt()
        val out = IntArray(width * height)
        // Bounds are truncated to whole pixels and the stride is the node's width, so out holds
        // the node's rectangle row after row; a 100 × 40 node gives 4000 entries.
        bitmap.getPixels(out, 0, width, bounds.left.toInt(), bounds.top.toInt(), width, height)
        return out.toList()
    }

    @Test
    fun disabledButtonLooksDifferentFromEnabled() {
        compose.setContent {
            ZenmeRexTheme(darkTheme = false) {
                Column {
                    // The two buttons share a label and variant and differ only in enabled.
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
        // The pointer stays down while the pixels are read, so the pressed state is what gets
        // drawn; up() releases it afterwards.
        compose.onNodeWithTag("button").performTouchInput { down(center) }
        compose.waitForIdle()
        val pressed = pixels("button")
        compose.onNodeWithTag("button").performTouchInput { up() }
        assertFalse(resting == pressed)
    }
}
