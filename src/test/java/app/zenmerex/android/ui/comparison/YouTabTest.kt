/*
 * Drives the You tab under Robolectric against one StubBackend that the class shares. Before every
 * test, @Before signs an account in and uploads two 2000 m pieces. The pieces are built from
 * synthetic one-second rows at an even pace and power, with ids derived from their names, so each
 * upload replaces the earlier copy instead of adding one. show composes the tab on a realm opened
 * for the active environment and captures its benchmarks model, which a test can refresh after
 * uploading another piece. Checks build the expected text with the same formatters the app uses
 * for distances, times and watts.
 */
package app.zenmerex.android.ui.comparison

import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.app.BenchmarksTabModel
import app.zenmerex.android.app.YouTab
import app.zenmerex.android.app.ZenmeRexApplication
import app.zenmerex.android.app.rememberBenchmarksTabModel
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PowerProfileFormat
import app.zenmerex.android.domain.RecordFormat
import app.zenmerex.android.domain.RecordingReducer
import app.zenmerex.android.domain.Session
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.SessionUpload
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.withComponentActivity
import app.zenmerex.stubs.android.AndroidKeyStoreStandIn
import app.zenmerex.stubs.backend.StubBackend
import java.time.Instant
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The You tab on a real realm against the replacement backend, after two 2000 m pieces were uploaded. */
@RunWith(AndroidJUnit4::class)
class YouTabTest {
    /**
     * Shared across tests, and the sessions held there outlive each test. That is why the pieces'
     * ids are fixed and the extra 5000 m piece is removed again.
     */
    companion object {
        private val backend = StubBackend()

        @BeforeClass
        @JvmStatic
        fun start() {
            AndroidKeyStoreStandIn.install()
            backend.start()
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

    /**
     * At 120 s per 500 m the speed is 500 / 120 ≈ 4.167 m/s, so 2000 m takes 480 s. At 118 s per
     * 500 m it takes 472 s. The faster piece also holds the higher power, 213 W.
     */
    private val slower = twoK("slower", Instant.parse("2025-03-04T07:00:00Z"), pace = 120.0, watts = 203)
    private val faster = twoK("faster", Instant.parse("2025-03-11T07:00:00Z"), pace = 118.0, watts = 213)

    /** A [metres] piece (2000 m unless given) rowed at an even [pace] and [watts], one sample a second; its id is fixed by [name], so uploading it again replaces it. */
    private fun twoK(name: String, startedAt: Instant, pace: Double, watts: Int, metres: Int = 2000): Session {
        // Metres per second, from a pace given in seconds per 500 m.
        val speed = 500 / pace
        // Rounded to whole seconds. For example, 5000 m at 125 s per 500 m is 4 m/s, which gives
        // 1250 s.
        val seconds = Math.round(metres / speed).toInt()
        // One row for each t from 0 to seconds inclusive, so 481 rows for 480 s. Distance is
        // capped at [metres], so rounding the duration up never carries the last row past it.
        val rows = (0..seconds).map { t ->
            RecordingReducer.Row(
                t = t, ergElapsed = t.toDouble(), distance = min(metres.toDouble(), speed * t), speed = speed, pace = pace,
                hr = 150, workoutState = 1, cycle = t, strokeRate = 28, strokeWatts = watts, fresh = true,
            )
        }
        return Session(
            id = UUID.nameUUIDFromBytes(name.toByteArray()),
            startedAt = startedAt,
            endedAt = startedAt.plusSeconds(seconds.toLong()),
            recording = RecordingReducer.assemble(startedAt, rows, emptyList(), RecordingReducer.Scalars()),
            elapsedSeconds = seconds.toDouble(),
            ergType = ErgType.Rower,
            timeZoneIdentifier = "Europe/London",
        )
    }

    /** Signs an account in and uploads both pieces, as the app's sync does once they are saved. */
    @Before
    fun uploadBothPieces() = runBlocking {
        val realm = app.container.openRealm(app.container.environment.active)
        realm.account.requestCode("ines@example.test")
        realm.account.signIn("ines@example.test", backend.lastCode("ines@example.test")!!)
        for (session in listOf(slower, faster)) {
            // Sent straight to the server through the realm's client, with the other arguments
            // empty or null and heart rate off.
            realm.client.uploadSession(SessionUpload.of(session, null, "Two k", null, emptyList(), null, heartRate = false))
        }
        // Closed here; show and the tests open their own realms.
        realm.close()
    }

    /** The model the shown tab reads, which the root refreshes after each save. */
    private lateinit var benchmarks: BenchmarksTabModel

    /** The You tab as the root shows it, with a plain scrolling page standing in for the You page. */
    private fun show() = compose.setContent {
        // The realm is reopened when the active environment changes. key(realm) then drops the
        // remembered model of the old realm, so a new model is made for the new one.
        val env by app.container.environment.activeFlow.collectAsState()
        val realm = remember(env) { app.container.openRealm(env) }
        key(realm) {
            benchmarks = rememberBenchmarksTabModel(realm)
            ZenmeRexTheme(darkTheme = false) {
                YouTab(realm, benchmarks, onOpenSession = {}) { boards ->
                    Column(Modifier.verticalScroll(rememberScrollState())) { boards() }
                }
            }
        }
    }

    // The main looper only runs when asked to under Robolectric, so each check lets it run first.
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNode needs exactly one match, so this fails if the text appears on two clickable nodes.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    @Test
    fun theYouBoardsListTheShapeRowedTwice() {
        show()
        // The 2000 m label appears once the boards have loaded the uploaded pieces.
        waitFor(DistanceDisplay.string(2000))
        compose.onNodeWithText("DISTANCES").assertExists()
    }

    @Test
    fun aSavedPieceThatFormsNoNewShapeStillReachesTheRecords() {
        show()
        waitFor(DistanceDisplay.string(2000))
        // 1250 s at an even 180 W, over a distance that matches neither uploaded piece.
        val fiveK = twoK("five k", Instant.parse("2025-03-18T07:00:00Z"), pace = 125.0, watts = 180, metres = 5000)
        runBlocking {
            val realm = app.container.openRealm(app.container.environment.active)
            realm.client.uploadSession(SessionUpload.of(fiveK, null, "Five k", null, emptyList(), null, heartRate = false))
            realm.close()
        }
        try {
            // The upload bypassed the shown tab, so the model is refreshed by hand on the UI
            // thread, as the root does after a save.
            compose.runOnIdle { benchmarks.refresh() }
            // The records board shows the 5000 m piece's 1250 s, formatted as a distance record.
            waitFor(RecordFormat.value("distance", fiveK.elapsedSeconds!!))
        } finally {
            // The backend outlives the test; the other tests count only the two 2000 m pieces.
            synchronized(backend.state) { backend.state.sessions.remove(fiveK.id) }
        }
    }

    @Test
    fun twoPiecesOfTheShapeOpenHeadToHeadWithBothTraces() {
        show()
        waitFor(DistanceDisplay.string(2000))
        // The shape's row comes first; the records board below has a 2000 m row too.
        compose.onAllNodes(hasText(DistanceDisplay.string(2000)) and hasClickAction()).onFirst().performClick()
        until {
            // Each of the two uploaded pieces of the shape carries a pick control.
            compose.onAllNodesWithContentDescription("Tap to pick for comparing").fetchSemanticsNodes().size == 2
        }
        // onFirst is looked up again for each click. A picked piece no longer matches this
        // description, so the second click lands on the other piece.
        compose.onAllNodesWithContentDescription("Tap to pick for comparing").onFirst().performScrollTo().performClick()
        compose.onAllNodesWithContentDescription("Tap to pick for comparing").onFirst().performScrollTo().performClick()
        // Matched as a substring, since the button's text holds more than that word.
        compose.onNode(hasText("Compare", substring = true) and hasClickAction()).performScrollTo().performClick()
        // Both heads with their times, the lead of the faster, and the chart drawn on their shared grid.
        waitFor("Drag across the graph to read any point")
        // 480 s and 472 s, formatted as hours, minutes and seconds.
        compose.onAllNodesWithText(LiveFormat.hms(slower.elapsedSeconds!!)).onFirst().assertExists()
        compose.onAllNodesWithText(LiveFormat.hms(faster.elapsedSeconds!!)).onFirst().assertExists()
        compose.onNodeWithText("SPLIT").assertExists()
    }

    @Test
    fun thePowerProfileShowsTheBestWattsForTheDurationsRowed() {
        show()
        waitFor("Power profile")
        tap("Power profile")
        waitFor("Your bests")
        val realm = app.container.openRealm(app.container.environment.active)
        // The profile's metric display is read so that the expected watts are formatted the way
        // the page formats them.
        val display = realm.profile.metricDisplay
        realm.close()
        // 213 W, the higher of the two even powers, is the best at every duration shown.
        compose.onAllNodesWithText(PowerProfileFormat.value(213.0, display)).onFirst().assertExists()
        // Each of these durations fits within both pieces; the shorter piece lasts 472 s.
        for (seconds in listOf(15, 30, 120, 240, 300)) {
            compose.onAllNodesWithText(PowerProfileFormat.duration(seconds)).onFirst().assertExists()
        }
        // Neither piece lasted ten minutes.
        compose.onNodeWithText(PowerProfileFormat.duration(600)).assertDoesNotExist()
    }
}
