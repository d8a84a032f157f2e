/*
 * Immutable value that pairs an id and a name with a Long last-seen timestamp.
 */
package app.zenmerex.android.persistence

data class KnownDevice(
    val id: String,
    val name: String,
    val lastSeenMillis: Long,
)
