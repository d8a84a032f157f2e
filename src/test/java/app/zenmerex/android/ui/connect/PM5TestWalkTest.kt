package app.zenmerex.android.ui.connect

import android.os.Looper
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.app.PM5TestWalkHost
import app.zenmerex.android.app.SessionModel
import app.zenmerex.android.app.ZenmeRexApplication
import app.zenmerex.android.ble.PM5Preferences
import app.zenmerex.android.ble.PM5ProgramLoader
import app.zenmerex.android.persistence.SessionJournal
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.withComponentActivity
import app.zenmerex.stubs.android.AndroidKeyStoreStandIn
import app.zenmerex.stubs.backend.StubBackend
import app.zenmerex.stubs.devices.PM5StandIn
import app.zenmerex.stubs.devices.PhoneBluetoothStandIn
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The PM5 test walk (PM5TestWalkHost) on a real realm's live session, run against the PM5 stand-in. */
@RunWith(AndroidJUnit4::class)
// The walk draws the Live screen into its captures.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PM5TestWalkTest {
    companion object {
        /**
         * One backend serves every test in the class; start starts it and stop stops it.
         */
        private val backend = StubBackend()

        @BeforeClass
        @JvmStatic
        fun start() {
            AndroidKeyStoreStandIn.install()
            backend.start()
            // Set once for the class, before any test composes, so AppEnvironment's backend URL
            // names the stub.
            System.setProperty(AppEnvironment.BACKEND_URL_PROPERTY, backend.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stop() = backend.stop()
    }

    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    private val app get() = ApplicationProvider.getApplicationContext<ZenmeRexApplication>()
    private val pm5 = PM5StandIn()

    @After
    fun switchOff() = pm5.stop()

    // The session and the radios run on the main looper, which only runs when asked to here.
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

    /**
     * hasClickAction narrows the match to the tappable node with this text, and performScrollTo
     * brings it on screen before the click. The match must be unique or the click fails.
     */
    private fun tap(text: String, substring: Boolean = false) =
        compose.onNode(hasText(text, substring) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun theWalkProgramsEachCaseOntoTheErg() {
        PhoneBluetoothStandIn.switchOn(app)
        pm5.start(app)
        // Assigned during the first composition and read only after setContent returns, hence
        // lateinit.
        lateinit var radios: DeviceRadios
        lateinit var session: SessionModel
        compose.setContent {
            val realm = remember { app.container.openRealm(app.container.environment.active) }
            DisposableEffect(realm) { onDispose { realm.close() } }
            radios = rememberDeviceRadios(app.container.defaults)
            // Keyed on realm, so a new realm would build a new model; persist is a no-op, so
            // nothing is written through it.
            session = remember(realm) {
                SessionModel(
                    radios = radios,
                    loader = PM5ProgramLoader(radios.programmer, radios.stream),
                    pm5Preferences = PM5Preferences(app.container.defaults),
                    profile = realm.profile,
                    journal = SessionJournal(realm.journalFile),
                    scope = realm.coroutineScope,
                    persist = {},
                )
            }
            ZenmeRexTheme(darkTheme = false) { PM5TestWalkHost(session, radios, onClose = {}) }
        }
        // The erg is connected as the pairing sheet connects it.
        radios.connection.startScanning()
        until { radios.connection.discovered.value.isNotEmpty() }
        radios.connection.selectAndConnect(radios.connection.discovered.value.single())
        // Programming needs the programmer attached, and the cases are checked against general
        // status, so both must be ready before the walk starts.
        until { radios.programmer.isAttached && radios.stream.latest.value.generalStatus != null }

        // The workout type the erg shows once each case is on it (13: its open warm-up rows on Just Row).
        val expected = listOf(3, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8, 1, 1)
        // Filled once per case, nulls included, so the single assertEquals below shows every
        // case's outcome together.
        val shown = ArrayList<Int?>()
        // Begins at case 1; every later case is reached through Next case.
        tap("Start from beginning")
        for (i in expected.indices) {
            // Next is offered once the walk shows the erg armed.
            if (i > 0) until { compose.onAllNodes(hasText("Next case") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            if (i > 0) tap("Next case")
            // Confirms the counter has moved to this case (on the fourth pass, "Case 4 / 13")
            // before the erg is checked.
            until { compose.onAllNodesWithText("Case ${i + 1} / ${expected.size}").fetchSemanticsNodes().isNotEmpty() }
            val type = expected[i]
            // runCatching swallows the 30 s timeout. A case whose type never shows is still
            // recorded, as whatever type was last seen or null, and the loop goes on through the
            // remaining cases instead of stopping at the first one.
            runCatching { until { !session.state.value.isProgrammingPM5 && radios.stream.latestGeneralStatus()?.workoutType == type } }
            shown += radios.stream.latestGeneralStatus()?.workoutType
        }
        // Fails with both lists shown if any case left the erg on another type.
        assertEquals(expected, shown)
        // Skipping the open warm-up puts the 100 m on the erg.
        until { compose.onAllNodes(hasText("Skip step (advance interval)") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("Skip step (advance interval)")
        // Type 3 is the first entry of expected, the same type that case 1 puts on the erg.
        until { !session.state.value.isProgrammingPM5 && radios.stream.latestGeneralStatus()?.workoutType == 3 }

        // Export writes the walk's log beside its captures in cacheDir/exports, for the share sheet.
        tap("Export", substring = true)
        // Checked right after the tap with no until, so the file must already exist once the click
        // has been handled.
        assertTrue(File(app.cacheDir, "exports/pm5-testwalk-log.txt").exists())
        tap("End walk")
        // Ending the walk must also end the session the host was given.
        until { !session.isActive }
    }
}
