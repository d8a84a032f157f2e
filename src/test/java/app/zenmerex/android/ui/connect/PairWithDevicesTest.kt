package app.zenmerex.android.ui.connect

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.app.ZenmeRexApplication
import app.zenmerex.android.ble.PM5ConnectionState
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.withComponentActivity
import app.zenmerex.stubs.devices.HeartRateStrapStandIn
import app.zenmerex.stubs.devices.PM5StandIn
import app.zenmerex.stubs.devices.PhoneBluetoothStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The pairing sheet with the app's radios (rememberDeviceRadios) against the PM5 and strap stand-ins. */
@RunWith(AndroidJUnit4::class)
class PairWithDevicesTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    private val app get() = ApplicationProvider.getApplicationContext<ZenmeRexApplication>()
    private val pm5 = PM5StandIn()
    /**
     * 64 is the bpm the test later waits for, which shows the readings come from this strap.
     */
    private val strap = HeartRateStrapStandIn(bpm = 64)
    /**
     * Compose state, so setting it false in onDismiss recomposes and removes the sheet; the test
     * reads it to tell that the sheet dismissed itself.
     */
    private var open by mutableStateOf(true)

    @After
    fun switchOff() {
        pm5.stop()
        strap.stop()
    }

    // The radios run on the main looper, which only runs when asked to under Robolectric.
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

    @Test
    fun pairsThePM5AndTheStrapFoundNearby() {
        PhoneBluetoothStandIn.switchOn(app)
        pm5.start(app)
        strap.start(app)
        // Set during composition and read after it, hence lateinit.
        lateinit var radios: DeviceRadios
        compose.setContent {
            radios = rememberDeviceRadios(app.container.defaults)
            ZenmeRexTheme(darkTheme = false) {
                if (open) PairDevicesSheet(radios, onDismiss = { open = false })
            }
        }
        // Both names must be listed before the tap, or the pair button would count fewer devices.
        until { compose.onAllNodesWithText(pm5.name).fetchSemanticsNodes().isNotEmpty() && compose.onAllNodesWithText(strap.name).fetchSemanticsNodes().isNotEmpty() }

        // "Pair 2 devices" only matches once both found devices are selected; the lone erg is
        // selected here without being tapped.
        compose.onNode(hasText("Pair 2 devices") and hasClickAction()).performScrollTo().performClick()

        until { !open && radios.connection.state.value is PM5ConnectionState.Streaming && radios.hrm.currentBpm.value == 64 }
        assertEquals(pm5.address, radios.connection.connectedDeviceId)
        // Pairing remembers both devices, so knownIds holds exactly the two addresses.
        assertEquals(setOf(pm5.address, strap.address), radios.knownIds())
        until { radios.stream.latest.value.generalStatus != null }
    }
}
