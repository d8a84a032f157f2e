/*
 * Checks that PendingQueueFile round-trips a queue through separate instances. A file that fails
 * to parse is renamed aside with an unreadable- suffix and loads as an empty queue.
 */
package app.zenmerex.android.persistence

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.nio.file.Files
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class PendingQueueFileTest {
    /**
     * Each test instance gets its own temporary directory.
     */
    private val file = Files.createTempDirectory("queue").toFile().resolve("sync-pending.json")

    /**
     * Every call builds a new instance, so load has to read what reached the disk.
     */
    private fun open() = PendingQueueFile(file, String.serializer(), String.serializer(), log = {})

    @Test
    fun queueSurvivesARestart() {
        // The timestamp carries milliseconds, so a round trip checks that they are kept.
        val at = Instant.parse("2024-05-01T10:15:30.250Z")
        val queue = PendingQueue(
            sessions = listOf(PendingSession("session-1", at, owner = 7)),
            templates = listOf(PendingTemplate("template-1", at)),
            deletes = listOf(PendingDelete(UUID.randomUUID(), at, owner = 7)),
        )
        open().save(queue)

        assertEquals(queue, open().load())
    }

    @Test
    fun unreadableFileIsMovedAsideAndReadsEmpty() {
        file.writeText("{ not json")

        assertEquals(0, open().load().count)
        assertFalse(file.exists())
        // Exactly one set-aside copy exists, and the original name is free again.
        assertEquals(1, file.parentFile!!.list()!!.count { it.startsWith("sync-pending.json.unreadable-") })
    }
}
