/*
 * Tests the template repository on a fresh in-memory Room stack with an account provider that
 * returns null. The tests check three things: a full round trip by id and through fetchAll, that
 * saving the same id twice keeps one row holding the newer values, and that the observeAll flow
 * re-emits after a save.
 */
package app.zenmerex.android.persistence

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class TemplateRepositoryTest {
    private val stack = RoomStack.inMemory(ApplicationProvider.getApplicationContext())
    private val repository = TemplateRepository(stack) { null }

    @After
    fun close() = stack.close()

    /**
     * One block repeated 4 times of 500 m work and 90 s rest, with createdAt equal to updatedAt.
     */
    private fun template(title: String = "4 x 500m"): WorkoutTemplate {
        val at = Instant.ofEpochMilli(1_700_000_000_000)
        val block = Block(
            id = UUID.randomUUID(),
            repeatCount = 4,
            entries = listOf(
                BlockEntry.Work(id = UUID.randomUUID(), target = null, duration = Duration.Distance(500)),
                BlockEntry.Rest(id = UUID.randomUUID(), duration = Duration.Time(90)),
            ),
        )
        return WorkoutTemplate(
            id = UUID.randomUUID(),
            title = title,
            blocks = listOf(block),
            createdAt = at,
            updatedAt = at,
            ergType = ErgType.Rower,
        )
    }

    @Test
    fun savedTemplateReadsBack() = runBlocking {
        val saved = template()
        repository.save(saved)

        // Whole-object equality, so every field, including the nested blocks and entries, must
        // survive storage.
        assertEquals(saved, repository.fetch(saved.id))
        assertEquals(listOf(saved), repository.fetchAll())
    }

    @Test
    fun resaveKeepsOneRowWithTheNewTitle() = runBlocking {
        val saved = template()
        repository.save(saved)
        // Same id and a later updatedAt, so the second save replaces the row rather than adding
        // one.
        repository.save(saved.copy(title = "5 x 500m", updatedAt = saved.updatedAt.plusSeconds(60)))

        assertEquals(listOf("5 x 500m"), repository.fetchAll().map { it.title })
    }

    @Test
    fun observeAllEmitsAgainAfterASave() = runBlocking {
        val emissions = Channel<List<WorkoutTemplate>>(Channel.UNLIMITED)
        val collecting = launch(Dispatchers.IO) { repository.observeAll().collect { emissions.send(it) } }
        withTimeout(10_000) {
            // The first emission is the empty table.
            assertEquals(emptyList<WorkoutTemplate>(), emissions.receive())
            val saved = template()
            repository.save(saved)
            // Here the very next emission after the save must already hold the template.
            assertEquals(listOf(saved.id), emissions.receive().map { it.id })
        }
        // Cancels the child collector so runBlocking can finish.
        collecting.cancel()
    }
}
