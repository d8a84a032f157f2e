/*
 * Checks crash recovery from SessionJournal. recordUntilCrash begins a session, notes an open run
 * and appends one row per second without ever closing the journal. replay passes every journal
 * found to consumeAll, which hands each recovered session to save and removes the file. The second
 * test crashes twice on the same path and expects both sessions back, oldest first.
 */
package app.zenmerex.android.persistence

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.domain.RecordingReducer
import java.nio.file.Files
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class SessionJournalTest {
    private val directory = Files.createTempDirectory("journal").toFile()
    /**
     * The empty suffix gives the journal path that both tests reuse.
     */
    private val file = SessionJournal.fileIn(directory, "")
    private val startedAt = Instant.ofEpochSecond(1_700_000_000)

    /**
     * Row t sits t seconds in at 4 m/s, with cycle equal to t.
     */
    private fun row(t: Int) = RecordingReducer.Emission.RowDone(
        RecordingReducer.Row(
            t = t, ergElapsed = t.toDouble(), distance = 4.0 * t, speed = 4.0, pace = 125.0,
            hr = 0, workoutState = 1, cycle = t, strokeRate = 24, strokeWatts = 180, fresh = true,
        ),
    )

    /** Records [seconds] rows of session [id] and dies without closing the journal. */
    private fun recordUntilCrash(id: UUID, seconds: Int, template: UUID) {
        val journal = SessionJournal(file)
        journal.begin(id, startedAt, "Europe/London")
        journal.noteRunOpened(SessionJournal.OpenRun(template, "2k test", startedAt))
        // Appends rows 0 to seconds - 1; the journal is never closed.
        for (t in 0 until seconds) journal.append(row(t))
    }

    private fun replay(): List<SessionJournal.Recovered> = runBlocking {
        val saved = mutableListOf<SessionJournal.Recovered>()
        // alreadySaved always answers false, so every recovered session is passed to save.
        SessionJournal.consumeAll(file, alreadySaved = { false }, save = { saved += it })
        saved
    }

    @Test
    fun unfinishedSessionIsReplayedAfterARestart() {
        val id = UUID.randomUUID()
        val template = UUID.randomUUID()
        recordUntilCrash(id, seconds = 10, template = template)

        val recovered = replay().single()
        assertEquals(id, recovered.session.id)
        // The end is taken from the last row's t = 9, so it is startedAt + 9 s.
        assertEquals(startedAt.plusSeconds(9), recovered.session.endedAt)
        assertEquals((0..9).toList(), recovered.session.recording.samples.t)
        assertEquals(template, recovered.templateId)
        // The open run is closed at the same last-row time as the session.
        assertEquals(startedAt.plusSeconds(9), recovered.runs.single().endedAt)
        assertFalse(file.exists())
    }

    @Test
    fun leftoverSetAsideByTheNextSessionIsStillReplayed() {
        val first = UUID.randomUUID()
        recordUntilCrash(first, seconds = 10, template = UUID.randomUUID())
        val second = UUID.randomUUID()
        // The second crash writes to the same path, so the first journal has to be set aside
        // rather than lost.
        recordUntilCrash(second, seconds = 10, template = UUID.randomUUID())

        assertEquals(listOf(first, second), replay().map { it.session.id })
    }
}
