/*
 * Exercises the Log tab over a real realm against a stub backend. Sessions are either saved
 * locally or uploaded through a signed-in account, and the tab is then composed as the root
 * composes it and driven by text and touch. rowedSession builds the fixed ten-minute recording
 * every test uses, and assertShowsSplitsOf compares the screen with the SessionSplits computed
 * from that recording. The export test reads the FIT file back with its own small parser to check
 * elapsed time and distance. Every wait pumps the paused main looper through until.
 */
package app.zenmerex.android.ui.history

import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.app.EndedSession
import app.zenmerex.android.app.LogTab
import app.zenmerex.android.app.ZenmeRexApplication
import app.zenmerex.android.app.rememberHistoryTabModel
import app.zenmerex.android.app.saveSession
import app.zenmerex.android.domain.ExportFileName
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.RecordingLap
import app.zenmerex.android.domain.RecordingReducer
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.SessionSplits
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.SessionUpload
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.withComponentActivity
import app.zenmerex.stubs.android.AndroidKeyStoreStandIn
import app.zenmerex.stubs.backend.StubBackend
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Log tab on a real realm against the replacement backend, wired as the root wires it. */
@RunWith(AndroidJUnit4::class)
class LogTabTest {
    companion object {
        /**
         * Started once and shared by every test in the class; the property set in start points
         * AppEnvironment at it.
         */
        private val backend = StubBackend()

        @BeforeClass
        @JvmStatic
        fun start() {
            // Installed before the backend starts and before any realm is opened.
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

    /** The Log tab as the root shows it, on the active realm, asked to open [incoming] as the You tab does. */
    private fun show(incoming: String? = null) = compose.setContent {
        // Collected as state, so a change of environment reopens the realm and, through key,
        // rebuilds the model for it.
        val env by app.container.environment.activeFlow.collectAsState()
        val realm = remember(env) { app.container.openRealm(env) }
        // key(realm) drops the old model along with the old realm, so the model always belongs to
        // the realm being shown.
        key(realm) {
            val model = rememberHistoryTabModel(realm)
            ZenmeRexTheme(darkTheme = false) { LogTab(realm, model, onSignIn = {}, onOpenImport = {}, incoming = incoming) }
        }
    }

    /** Ten minutes rowed as two 4-minute pieces of [metres] (1000 m each unless given), each followed by a minute's rest. */
    private fun rowedSession(metres: List<Double> = listOf(1000.0, 1000.0)): Session {
        val startedAt = Instant.parse("2025-03-04T07:00:00Z")
        // One row per second for 600 s, advancing 3.5 m per row, so row 300 sits at 1050 m; speed,
        // pace, rate and heart rate stay constant throughout.
        val rows = (0 until 600).map { t ->
            RecordingReducer.Row(
                t = t, ergElapsed = t.toDouble(), distance = 3.5 * t, speed = 4.0, pace = 125.0,
                hr = 140, workoutState = 1, cycle = t, strokeRate = 24, strokeWatts = 180, fresh = true,
            )
        }
        // Piece i starts at (i - 1) × 300 s. Piece 1 works from 0 to 240 s and rests from 240 to
        // 300 s; piece 2 works from 300 to 540 s and rests from 540 to 600 s. Both laps of a piece
        // split at the piece's end.
        val laps = listOf(1, 2).flatMap { i ->
            val t = (i - 1) * 300.0
            listOf(
                RecordingLap(index = i, kind = RecordingLap.WORK, t = t, splitAt = t + 300, durationS = 240.0, distanceM = metres[i - 1], sr = 24),
                RecordingLap(index = i, kind = RecordingLap.REST, t = t + 240, splitAt = t + 300, durationS = 60.0, distanceM = 0.0),
            )
        }
        val recording = RecordingReducer.assemble(startedAt, rows, laps, RecordingReducer.Scalars())
        // The random id makes each call a distinct session, so saves and uploads in one run never
        // share an id.
        return Session(
            id = UUID.randomUUID(),
            startedAt = startedAt,
            endedAt = startedAt.plusSeconds(600),
            recording = recording,
            elapsedSeconds = 600.0,
            timeZoneIdentifier = "Europe/London",
        )
    }

    /** Saves [session] as the live session does when it ends. */
    private fun saveLocally(session: Session) = runBlocking {
        // Opens its own realm on the active environment and closes it once saved, so the tab
        // composed later reads what was written.
        val realm = app.container.openRealm(app.container.environment.active)
        saveSession(session, realm, null, emptyList(), null, EndedSession(session, null, emptyList(), null))
        realm.close()
    }

    /** Saves [session] and opens it from the Log tab, down to its splits. */
    private fun openSaved(session: Session) {
        // Saved before show so the Log lists it on first load. "Freestyle" is the row the saved
        // session appears under, and "/500M" appears once its splits are on screen.
        saveLocally(session)
        show()
        waitFor("Freestyle")
        tap("Freestyle")
        waitFor("/500M")
    }

    // The main looper only runs when asked to under Robolectric, so each check lets it run first.
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * onAllNodesWithText lets zero matches count as not shown yet rather than failing.
     */
    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * This tap does not scroll first, so its target must already be on screen.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    private fun assertShowsSplitsOf(session: Session) {
        waitFor("/500M")
        // Every split the recording yields must show its pace, formatted to tenths, somewhere on
        // screen.
        SessionSplits.extract(session.recording).forEach {
            val pace = PaceMath.formatTenths(it.paceSecondsPer500m)
            assertTrue("split pace $pace shown", compose.onAllNodesWithText(pace).fetchSemanticsNodes().isNotEmpty())
        }
        // The empty-splits message must be absent, so the splits did not come out empty.
        compose.onNodeWithText("No interval splits recorded by the erg.").assertDoesNotExist()
    }

    @Test
    fun aSavedSessionAppearsInTheLogAndOpensWithItsSplits() {
        val session = rowedSession()
        saveLocally(session)
        show()
        waitFor("Freestyle")
        tap("Freestyle")
        assertShowsSplitsOf(session)
    }

    @Test
    fun aZoomedPieceHeadsItsChartWithItsOwnSplitAverage() {
        // Two pieces of one length: 1000 m and then 1200 m in 4 minutes.
        val session = rowedSession(listOf(1000.0, 1200.0))
        openSaved(session)
        val second = PaceMath.formatTenths(SessionSplits.extract(session.recording)[1].paceSecondsPer500m)
        // Clicking the second split's pace text zooms the chart onto that piece, and the chart is
        // then headed with the same split average.
        compose.onNode(hasText(second) and hasClickAction()).performScrollTo().performClick()
        waitFor("split avg $second")
    }

    @Test
    fun aPinchOnTheChartKeepsZoomingWhileTheFingersMove() {
        openSaved(rowedSession())
        // Scrolling the splits header under the chart into view brings the heart-rate track up with it.
        compose.onNodeWithText("/500M").performScrollTo()
        // Measured after the scroll, so the bounds are where the heart-rate track sits now.
        val header = compose.onNodeWithText("Heart rate").fetchSemanticsNode().boundsInRoot
        // Two fingers on the heart-rate track under its header; the second moves through the given
        // spreads, each step shown before the next.
        fun pinch(vararg to: Float) {
            // 32 dp below the header's bottom, converted to pixels with the test's density, lands
            // on the track itself.
            val y = with(compose.density) { header.bottom + 32.dp.toPx() }
            // Finger 0 goes down at 25% of the width and finger 1 at 60%, a spread of 0.35 widths;
            // finger 0 never moves.
            compose.onRoot().performTouchInput { down(0, Offset(width * 0.25f, y)); down(1, Offset(width * 0.6f, y)) }
            // Each step moves finger 1 so the spread becomes the given multiple of the starting
            // one. 1.2 puts it at 0.67 widths (a spread of 0.42), and 0.5 puts it at 0.425 widths
            // (a spread of 0.175). Each move is a separate performTouchInput, so the chart sees
            // every step.
            to.forEach { compose.onRoot().performTouchInput { moveTo(1, Offset(width * (0.25f + 0.35f * it), y)) } }
            compose.onRoot().performTouchInput { up(1); up(0) }
        }
        pinch(1.2f)
        // A zoomed chart offers "whole session", the label the zoomed-out check below expects to
        // be gone.
        waitFor("whole session")
        // Spreading back to half the start zooms out past the whole session, through a first step that still zooms.
        pinch(0.95f, 0.5f)
        // Lets the last step settle before checking that the label is gone.
        compose.waitForIdle()
        compose.onNodeWithText("whole session").assertDoesNotExist()
    }

    /** Signs [email] in on the active realm and uploads [session] to its account, as another device would. */
    private fun upload(session: Session, email: String) = runBlocking {
        val realm = app.container.openRealm(app.container.environment.active)
        realm.account.requestCode(email)
        // !! fails the test if the backend recorded no code for this address.
        realm.account.signIn(email, backend.lastCode(email)!!)
        // The session is uploaded with a title, so the Log lists it under "Two by 1000".
        realm.client.uploadSession(SessionUpload.of(session, null, "Two by 1000", null, emptyList(), null, heartRate = false))
        realm.close()
    }

    @Test
    fun aSessionOnTheServerDownloadsAndOpens() {
        val session = rowedSession()
        // Uploaded only and never saved here, so opening it goes through Download.
        upload(session, "ida@example.test")
        show()
        waitFor("Two by 1000")
        tap("Two by 1000")
        tap("Download")
        assertShowsSplitsOf(session)
    }

    @Test
    fun aSessionOpenedFromTheYouTabOpensItsDetail() {
        val session = rowedSession()
        upload(session, "jon@example.test")
        // incoming carries the session's id as a string; the detail offers Download because the
        // session is not saved on this device.
        show(incoming = session.id.toString())
        waitFor("Download")
    }

    @Test
    fun anUploadedSessionShowsTheNewBestsItSet() {
        val session = rowedSession()
        upload(session, "kim@example.test")
        // Uploaded first and then saved locally, so the detail that opens is the local copy of a
        // session the account also holds.
        saveLocally(session)
        show()
        waitFor("Freestyle")
        tap("Freestyle")
        waitFor("NEW BESTS")
    }

    @Test
    fun exportWritesAFitFileThatDecodesBackToTheSession() {
        val session = rowedSession()
        openSaved(session)
        compose.onNodeWithContentDescription("Share").performClick()
        tap("FIT file")
        // The absence of "Export failed" is the first sign the FIT write went through.
        compose.onNodeWithText("Export failed").assertDoesNotExist()

        // The same file name the app derives from the session, under cacheDir/exports.
        val file = File(File(app.cacheDir, "exports"), ExportFileName.fit(session))
        val fields = fitSessionFields(file.readBytes())
        // total_elapsed_time in ms, total_distance in cm.
        assertEquals(600_000L, fields.getValue(7))
        // Rounded to whole centimetres, so 2000.0 m would read 200000.
        assertEquals(Math.round(session.totalMeters * 100), fields.getValue(9))
    }

    /** The little-endian field values (by field number) of the FIT file's session message (global 18). */
    private fun fitSessionFields(file: ByteArray): Map<Int, Long> {
        // Reads one byte unsigned, so 0xFF comes back as 255, not -1.
        fun u8(i: Int) = file[i].toInt() and 0xFF
        // Maps each local message type (0 to 15) to its global number and its (field number, size)
        // pairs, as the latest definition for that type gave them.
        val defs = HashMap<Int, Pair<Int, List<Pair<Int, Int>>>>()
        // Starts past the file header, whose length is its own first byte.
        var i = u8(0)
        // Stops before the final two bytes, which in FIT are the file's CRC.
        while (i < file.size - 2) {
            val header = u8(i++)
            // Bit 0x40 marks a definition message, and the header's low four bits name the local
            // type it defines.
            if (header and 0x40 != 0) {
                // Bytes 2 and 3 after the header hold the global number, low byte first. Byte 4
                // holds the field count, and each field then takes three bytes, the first two
                // being its number and size.
                val global = u8(i + 2) or (u8(i + 3) shl 8)
                val fields = (0 until u8(i + 4)).map { u8(i + 5 + 3 * it) to u8(i + 5 + 3 * it + 1) }
                defs[header and 0xF] = global to fields
                // Steps past the five fixed bytes plus three per field, so a definition with three
                // fields takes 14 bytes.
                i += 5 + 3 * fields.size
            } else {
                // A data message uses the layout last defined for its local type; getValue fails
                // if no definition came first.
                val (global, fields) = defs.getValue(header and 0xF)
                val values = HashMap<Int, Long>()
                for ((number, size) in fields) {
                    // Assembles size bytes low byte first, so the bytes 0x10 0x27 give 0x2710,
                    // which is 10000.
                    values[number] = (0 until size).fold(0L) { v, b -> v or (u8(i + b).toLong() shl (8 * b)) }
                    i += size
                }
                // Returns at the first session message; the other messages are read only to step
                // past them.
                if (global == 18) return values
            }
        }
        // Reached when the records run out without a session message.
        error("no session message")
    }
}
