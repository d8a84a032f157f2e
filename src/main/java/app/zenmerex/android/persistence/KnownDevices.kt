package app.zenmerex.android.persistence

/**
 * A bounded most-recently-seen list of previously connected devices, one list
 * per [DeviceKind], persisted through [Defaults].
 */
class KnownDevices(private val defaults: Defaults) {

    /** Newest first. */
    fun all(kind: DeviceKind): List<KnownDevice> =
        (defaults.stringList(kind.key) ?: emptyList())
            .mapNotNull(::decode)
            .sortedByDescending { it.lastSeenMillis }

    fun contains(id: String, kind: DeviceKind): Boolean =
        all(kind).any { it.id == id }

    /** Every persisted device id, across every kind. */
    fun ids(): Set<String> = DeviceKind.entries.flatMap { all(it) }.map { it.id }.toSet()

    /**
     * Records [id]/[name] as the most recently seen device of [kind], replacing any
     * earlier entry with the same id in that kind and keeping at most [LIMIT] entries.
     */
    fun remember(id: String, name: String, kind: DeviceKind, atMillis: Long = System.currentTimeMillis()) {
        val kept = all(kind).filter { it.id != id }
        // The new entry goes first and kept is newest-first, so take(LIMIT) drops the oldest. A
        // repeat id was filtered out above, so it moves to the front without evicting anything.
        val updated = (listOf(KnownDevice(id, name, atMillis)) + kept).take(LIMIT)
        defaults.setStringList(kind.key, updated.map(::encode))
    }

    fun forget(id: String, kind: DeviceKind) {
        defaults.setStringList(kind.key, all(kind).filter { it.id != id }.map(::encode))
    }

    /**
     * The name goes last so decode's three-field split keeps any tab inside it.
     */
    private fun encode(entry: KnownDevice): String =
        listOf(entry.id, entry.lastSeenMillis.toString(), entry.name).joinToString(FIELD)

    private fun decode(raw: String): KnownDevice? {
        // Split into at most three fields so a name containing the separator stays whole.
        val parts = raw.split(FIELD, limit = 3)
        // Malformed entries are skipped, and the next remember or forget rewrites the list without
        // them.
        if (parts.size < 3) return null
        val at = parts[1].toLongOrNull() ?: return null
        return KnownDevice(id = parts[0], name = parts[2], lastSeenMillis = at)
    }

    private companion object {
        /** Maximum number of devices kept per kind. */
        const val LIMIT = 8

        const val FIELD = "\t"
    }
}
