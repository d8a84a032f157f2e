package app.zenmerex.android.persistence

/**
 * A storage realm; [storageSuffix] is the token used to keep its stored files apart.
 */
interface StorageRealm {
    val name: String

    /**
     * Must differ between realms, or their stored files would collide.
     */
    val storageSuffix: String
}
