package app.zenmerex.android.ble.devices

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.ble.CSAFEFrame
import app.zenmerex.android.ble.HRMConnection
import app.zenmerex.android.ble.PM5Connection
import app.zenmerex.android.ble.PM5DataStream
import app.zenmerex.android.ble.PM5ProgramLoad
import app.zenmerex.android.ble.PM5ProgramLoader
import app.zenmerex.android.ble.PM5Programmer
import app.zenmerex.android.domain.WorkoutProgram
import app.zenmerex.android.persistence.InMemoryDefaults
import app.zenmerex.stubs.devices.HeartRateStrapStandIn
import app.zenmerex.stubs.devices.PM5StandIn
import app.zenmerex.stubs.devices.PhoneBluetoothStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The app's Bluetooth classes against the PM5 and strap stand-ins, wired as rememberDeviceRadios
 * wires them: found by a scan, connected over GATT, programmed through the control channel and
 * streaming into PM5DataStream; the strap's heart rate reaching HRMConnection.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PM5LinkTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pm5 = PM5StandIn()
    private val strap = HeartRateStrapStandIn(bpm = 72)
    private val connection = PM5Connection(app, scope)
    private val stream = PM5DataStream()
    private val programmer = PM5Programmer()
    private val loader = PM5ProgramLoader(programmer, stream)

    @Before
    fun switchOn() {
        PhoneBluetoothStandIn.switchOn(app)
        pm5.start(app)
        strap.start(app)
        connection.onRowingNotification = { uuid, bytes -> stream.handleNotification(uuid, bytes) }
        connection.onControlNotification = { bytes -> programmer.handleControlNotification(bytes) }
        connection.onControlReady = { transport -> programmer.attach(transport) }
        connection.onDisconnected = { stream.detach(); programmer.detach() }
    }

    @After
    fun switchOff() {
        connection.disconnect()
        pm5.stop()
        strap.stop()
        scope.cancel()
    }

    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun connectErg() {
        connection.startScanning()
        until { connection.discovered.value.isNotEmpty() }
        connection.selectAndConnect(connection.discovered.value.single())
        until { programmer.isAttached && stream.latest.value.generalStatus != null }
    }

    @Test
    fun aWorkoutProgrammedOntoTheErgEndsArmed() = runBlocking {
        connectErg()
        val ready = PM5ProgramLoad.prepare(WorkoutProgram(WorkoutProgram.Kind.FixedDistance(meters = 2000))) as PM5ProgramLoad.Ready

        assertEquals(PM5ProgramLoader.Result.Armed, loader.load(ready.load))
        assertEquals(3, stream.latestGeneralStatus()?.workoutType)
    }

    @Test
    fun aPieceShorterThanTheErgTakesIsRefused() = runBlocking {
        connectErg()
        // 50 m fixed distance, below the monitor's 100 m: the app's fit check never builds it.
        val body = listOf(0x01, 1, 3, 0x03, 5, 0x80, 0, 0, 0, 50, 0x05, 5, 0x80, 0, 0, 0, 50, 0x14, 1, 1, 0x13, 2, 1, 1)
        val load = PM5ProgramLoader.Load("50 m", listOf(CSAFEFrame.encode(listOf(0x76, body.size) + body)), 3, PM5ProgramLoader.PostSend.VERIFY_OR_COMMIT)

        assertEquals(PM5ProgramLoader.Result.Unconfirmed, loader.load(load))
        assertNotEquals(3, stream.latestGeneralStatus()?.workoutType)
    }

    @Test
    fun rowingStreamsIntoTheDataStream() {
        connectErg()
        pm5.row(paceSecondsPer500m = 120.0, strokeRate = 24)

        until { (stream.latest.value.stroke?.strokeCount ?: 0) >= 2 && stream.latest.value.additionalStatus1?.strokeRate == 24 }
        val latest = stream.latest.value
        assertEquals(1, latest.generalStatus?.rowingState)
        assertTrue(latest.generalStatus!!.distanceMeters > 0.0)
        assertEquals(120.0, latest.additionalStatus1!!.currentPaceSecondsPer500m, 0.01)
    }

    @Test
    fun theStrapsHeartRateReachesTheConnection() {
        val hrm = HRMConnection(app, scope, InMemoryDefaults())
        hrm.startScanning()
        until { hrm.discovered.value.isNotEmpty() }
        hrm.selectAndConnect(hrm.discovered.value.single())

        until { hrm.currentBpm.value == 72 }
        strap.bpm = 151
        until { hrm.currentBpm.value == 151 }
        hrm.disconnect()
    }
}
