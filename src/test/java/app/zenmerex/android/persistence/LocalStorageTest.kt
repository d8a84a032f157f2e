/*
 * Checks that LocalStorage.wipeLocalData clears one realm's Room database file, remote cache entry
 * and suffixed pending key, while the other realm keeps its copies. fill creates all three for a
 * realm. Production's empty suffix makes its pending key the bare PendingAskCache.key.
 */
package app.zenmerex.android.persistence

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class LocalStorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Both realms share this one in-memory store, told apart only by key suffix.
     */
    private val defaults = InMemoryDefaults()
    private val production = NamedRealm("Production", "")
    private val preview = NamedRealm("Preview", ".preview")

    private fun fill(realm: StorageRealm) {
        // Opening and closing the Room stack is enough to create the database file.
        RoomStack.open(context, realm, log = {}).close()
        // The same slot and 7 are used again when loading the entry back.
        RemoteCache.store(context, realm, RemoteCache.Slot.Me, 7, "cached")
        defaults.setString(PendingAskCache.key + realm.storageSuffix, "[]")
    }

    private fun storeExists(realm: StorageRealm) =
        context.getDatabasePath(RoomStack.storeFileName(realm)).exists()

    @Test
    fun wipingOneRealmLeavesTheOther() {
        fill(production)
        fill(preview)

        LocalStorage.wipeLocalData(context, preview, defaults)

        assertFalse(storeExists(preview))
        assertNull(RemoteCache.load<String>(context, preview, RemoteCache.Slot.Me, 7))
        assertNull(defaults.string(PendingAskCache.key + preview.storageSuffix))

        assertTrue(storeExists(production))
        assertEquals("cached", RemoteCache.load<String>(context, production, RemoteCache.Slot.Me, 7))
        // The production key has no suffix, so it is the bare key.
        assertEquals("[]", defaults.string(PendingAskCache.key))
    }
}
