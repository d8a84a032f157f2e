package app.zenmerex.android.sync

import app.zenmerex.android.persistence.StorageRealm

/** Wipes a realm's persisted state. */
fun interface RealmWipe {
    /**
     * Implementations erase everything persisted under the given realm.
     */
    fun wipe(realm: StorageRealm)
}
