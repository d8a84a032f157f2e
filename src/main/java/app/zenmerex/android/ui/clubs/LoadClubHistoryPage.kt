package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubHistoryEntry
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

suspend fun loadClubHistoryPage(
    api: SyncClient,
    clubId: UUID,
    pageNumber: MutableState<Int>,
    entries: MutableState<List<ClubHistoryEntry>>,
    older: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    // A failed fetch leaves the list and page number as they are.
    val page = runCatching {
        // Requests the page after the last loaded one: with page number 2, page 3 is fetched.
        api.fetchClubHistory(clubId = clubId, page = clubHistoryPageNumber(pageNumber) + 1)
    }.getOrNull()
    if (page != null) {
        // New entries are appended after those already shown; no duplicates are removed.
        setClubHistoryEntries(entries, clubHistoryEntries(entries) + page.entries)
        setClubHistoryOlder(older, page.older)
        setClubHistoryPageNumber(pageNumber, clubHistoryPageNumber(pageNumber) + 1)
    }
    // Runs on success and on failure, so loading is always cleared.
    setClubHistoryLoading(loading, false)
}
