/*
 * Tests pairing from the dock of the running app, using PM5StandIn and HeartRateStrapStandIn after
 * PhoneBluetoothStandIn switches the phone's radio on. New device objects are made for each test
 * and stopped after it. Waits go through until, which moves both real time and the main looper's
 * clock, because the radios only make progress as that clock advances.
 */
package app.zenmerex.android.app

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.stubs.android.AndroidKeyStoreStandIn
import app.zenmerex.stubs.devices.HeartRateStrapStandIn
import app.zenmerex.stubs.devices.PM5StandIn
import app.zenmerex.stubs.devices.PhoneBluetoothStandIn
import java.time.Duration
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Pairing from the erg dock of the running app, against the PM5 and strap stand-ins. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class DockPairingTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun keystore() = AndroidKeyStoreStandIn.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit creates a new test instance for each test, so these are fresh every time. The strap's
     * 64 bpm is the value the last check looks for.
     */
    private val pm5 = PM5StandIn()
    private val strap = HeartRateStrapStandIn(bpm = 64)

    @After
    fun switchOff() {
        pm5.stop()
        strap.stop()
    }

    // The radios run on the main looper; its clock moves no faster than real time.
    private fun until(matcher: SemanticsMatcher) = compose.waitUntil(20_000) {
        // Each round sleeps 10 ms and advances the looper by 10 ms, keeping its clock in step with
        // real time. useUnmergedTree finds text that sits inside merged nodes.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun pairsFromTheDockWhichThenShowsTheErgAndTheHeartRate() {
        val app = compose.activity.application
        // Bluetooth is switched on before either device starts.
        PhoneBluetoothStandIn.switchOn(app)
        pm5.start(app)
        strap.start(app)
        compose.onNodeWithText("Skip").performClick()
        compose.onNode(hasText("PAIR", ignoreCase = true) and hasClickAction()).performClick()
        until(hasText(pm5.name))
        until(hasText(strap.name))
        // The button only reads "Pair 2 devices" once both names above are listed. It is scrolled
        // into view before the tap.
        compose.onNode(hasText("Pair 2 devices") and hasClickAction()).performScrollTo().performClick()
        until(hasText("PM5 ready", substring = true))
        until(hasContentDescription("Heart rate 64"))
    }
}
