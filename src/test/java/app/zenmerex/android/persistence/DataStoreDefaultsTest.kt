/*
 * Checks that DataStoreDefaults values survive closing and reopening a Preferences DataStore on
 * one file, under Robolectric. withDefaults opens a store on its own IO scope, runs the block, and
 * waits for pending writes. It then cancels and joins the scope, so the next opening reads only
 * what reached the file.
 */
package app.zenmerex.android.persistence

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class DataStoreDefaultsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Both openings in the test use this one file.
     */
    private val file = File(context.filesDir, "datastore/test.preferences_pb")

    /** Opens the store, runs [block], waits for its writes and closes the store again. */
    private fun <R> withDefaults(block: (DataStoreDefaults) -> R): R {
        // The scope belongs to this one opening, and cancelling it closes the store.
        val storeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val defaults = DataStoreDefaults(PreferenceDataStoreFactory.create(scope = storeScope) { file })
        try {
            // awaitWrites runs before the scope is cancelled, so queued writes reach the file
            // first.
            return block(defaults).also { defaults.awaitWrites() }
        } finally {
            // Joining waits for the store to stop; DataStore refuses two active instances on the
            // same file.
            runBlocking { storeScope.coroutineContext.job.cancelAndJoin() }
        }
    }

    @Test
    fun valuesSurviveReopening() {
        withDefaults { defaults ->
            defaults.setString("name", "Ada")
            defaults.setInt("pb5k", 1234)
            defaults.setBoolean("voice", false)
            defaults.setStringList("recent", listOf("a", "b"))
            defaults.setInt("gone", 1)
            // The removed key must not come back after reopening.
            defaults.remove("gone")
        }

        withDefaults { defaults ->
            assertEquals("Ada", defaults.string("name"))
            assertEquals(1234, defaults.int("pb5k"))
            assertEquals(false, defaults.boolean("voice"))
            assertEquals(listOf("a", "b"), defaults.stringList("recent"))
            // A removed int reads back as 0.
            assertEquals(0, defaults.int("gone"))
            // A boolean never set reads as null, not false.
            assertNull(defaults.boolean("unset"))
            // The removed key is absent from the key set.
            assertEquals(setOf("name", "pb5k", "voice", "recent"), defaults.keys())
        }
    }
}
