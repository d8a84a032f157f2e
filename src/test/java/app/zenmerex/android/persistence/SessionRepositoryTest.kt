/*
 * Tests the session repository against a fresh in-memory Room stack for each test, which is closed
 * after the test. Each test saves a built session and then reads it back, either by id, as row
 * items, or through the row-items flow. The repository reads the signed-in account through a
 * lambda over the mutable `account` field. A test therefore switches accounts by assigning that
 * field between calls, and the next repository call sees the change.
 */
package app.zenmerex.android.persistence

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.domain.RecordingReducer
import app.zenmerex.android.domain.Session
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class SessionRepositoryTest {
    private val stack = RoomStack.inMemory(ApplicationProvider.getApplicationContext())
    /**
     * Read on each repository call through the lambda below, so a change takes effect at once.
     */
    private var account: Int? = null
    private val repository = SessionRepository(stack) { account }

    @After
    fun close() = stack.close()

    /**
     * Six rows, one per second (t = 0..5), at 4 m/s, so distance runs 0, 4, … 20 m; the session
     * ends 5 s after it starts.
     */
    private fun session(startedAt: Instant = Instant.ofEpochSecond(1_700_000_000)): Session {
        val rows = (0..5).map { t ->
            RecordingReducer.Row(
                t = t, ergElapsed = t.toDouble(), distance = 4.0 * t, speed = 4.0, pace = 125.0,
                hr = 140, workoutState = 1, cycle = t, strokeRate = 24, strokeWatts = 180, fresh = true,
            )
        }
        val recording = RecordingReducer.assemble(startedAt, rows, emptyList(), RecordingReducer.Scalars())
        return Session(
            id = UUID.randomUUID(),
            startedAt = startedAt,
            endedAt = startedAt.plusSeconds(5),
            recording = recording,
            timeZoneIdentifier = "Europe/London",
        )
    }

    @Test
    fun savedSessionReadsBack() = runBlocking {
        val saved = session()
        repository.save(saved)

        val read = repository.fetch(saved.id)!!
        assertEquals(saved.id, read.id)
        assertEquals(saved.startedAt, read.startedAt)
        assertEquals(saved.endedAt, read.endedAt)
        assertEquals(saved.recording, read.recording)
        assertEquals("Europe/London", read.timeZoneIdentifier)
    }

    @Test
    fun sessionOfAnAccountIsHiddenWhenSignedOut() = runBlocking {
        account = 7
        val saved = session()
        repository.save(saved)
        // Signing out after the save must hide the row from both the single fetch and the row-item
        // list.
        account = null

        assertNull(repository.fetch(saved.id))
        assertTrue(repository.fetchRowItems().isEmpty())
    }

    @Test
    fun rowItemsFlowEmitsAgainAfterASave() = runBlocking {
        val emissions = Channel<List<SessionRepository.SessionRow>>(Channel.UNLIMITED)
        // An unlimited channel means send never suspends, so the collector on the IO thread can't
        // block the flow.
        val collecting = launch(Dispatchers.IO) { repository.rowItems().collect { emissions.send(it) } }
        withTimeout(10_000) {
            // The first emission is the empty table.
            assertEquals(emptyList<SessionRepository.SessionRow>(), emissions.receive())
            val saved = session()
            repository.save(saved)
            var rows = emissions.receive()
            // Skips any further empty lists that arrive before the saved row shows up in an
            // emission.
            while (rows.isEmpty()) rows = emissions.receive()
            assertEquals(listOf(saved.id), rows.map { it.id })
        }
        // The collector is a child of runBlocking, so without cancelling it the test would never
        // return.
        collecting.cancel()
    }
}
