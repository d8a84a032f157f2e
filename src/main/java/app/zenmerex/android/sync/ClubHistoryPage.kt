/*
 * Serializable page of club history entries; absent fields decode to an empty list and false.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class ClubHistoryPage(
    val entries: List<ClubHistoryEntry> = emptyList(),
    val older: Boolean = false,
)
