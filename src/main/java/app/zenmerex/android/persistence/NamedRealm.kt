package app.zenmerex.android.persistence

/** The storage namespace for one named realm. */
data class NamedRealm(
    override val name: String,
    override val storageSuffix: String,
) : StorageRealm
