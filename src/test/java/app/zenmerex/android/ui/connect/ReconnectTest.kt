package app.zenmerex.android.ui.connect

import android.os.Looper
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.app.ZenmeRexApplication
import app.zenmerex.android.app.reconnectRemembered
import app.zenmerex.android.ble.PM5ConnectionState
import app.zenmerex.android.persistence.DeviceKind
import app.zenmerex.android.ui.shared.withComponentActivity
import app.zenmerex.stubs.devices.HeartRateStrapStandIn
import app.zenmerex.stubs.devices.PM5StandIn
import app.zenmerex.stubs.devices.PhoneBluetoothStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Remembered devices reconnect when the app starts again (reconnectRemembered with fresh radios). */
@RunWith(AndroidJUnit4::class)
class ReconnectTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    private val app get() = ApplicationProvider.getApplicationContext<ZenmeRexApplication>()
    private val pm5 = PM5StandIn()
    private val strap = HeartRateStrapStandIn(bpm = 72)
    private var start by mutableIntStateOf(1)

    @After
    fun switchOff() {
        pm5.stop()
        strap.stop()
    }

    // The radios run on the main looper, which only runs when asked to under Robolectric. Its clock
    // is moved no faster than real time, so the 20 s reconnect window is not spent before the
    // stand-ins' radio threads have answered.
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        condition()
    }

    @Test
    fun rememberedPM5AndStrapReconnectAtTheNextStart() {
        lateinit var radios: DeviceRadios
        compose.setContent {
            // Each start builds fresh radios, as a new process would.
            key(start) {
                radios = rememberDeviceRadios(app.container.defaults)
                LaunchedEffect(radios) { reconnectRemembered(radios, app) }
            }
        }
        // A first start without permission or remembered devices does nothing.
        compose.waitForIdle()
        assertTrue(radios.connection.state.value is PM5ConnectionState.Disconnected)

        radios.remember(pm5.address, pm5.name, DeviceKind.Erg)
        radios.remember(strap.address, strap.name, DeviceKind.HeartRate)
        PhoneBluetoothStandIn.switchOn(app)
        pm5.start(app)
        strap.start(app)
        start = 2

        until { radios.connection.state.value is PM5ConnectionState.Streaming && radios.hrm.currentBpm.value == 72 }
        assertEquals(pm5.address, radios.connection.connectedDeviceId)
        until { radios.stream.latest.value.generalStatus != null }
    }
}
