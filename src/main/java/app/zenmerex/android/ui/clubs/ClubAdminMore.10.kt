package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ClubHistoryEntry
import app.zenmerex.android.sync.ClubHistoryPage
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.appBandedList
import java.time.Instant
import java.util.UUID

@Composable
fun ClubHistoryView(
    clubId: UUID,
    clubName: String,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    previewPage: ClubHistoryPage? = null,
    now: Instant = Instant.now(),
) {
    // Keyed on clubId, so entries, page number and paging flags reset when another club is shown.
    val entries = remember(clubId) { mutableStateOf(listOf<ClubHistoryEntry>()) }
    val page = remember(clubId) { mutableStateOf(1) }
    val older = remember(clubId) { mutableStateOf(false) }
    val loaded = remember(clubId) { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A preview page always takes precedence over fetched entries.
    val shown = previewPage?.entries ?: entries.value
    val schedule = ClubSchedule.of(clubId, null)

    // Loads the first history page once per club; failures leave the list empty but still mark it loaded.
    LaunchedEffect(clubId) {
        // Without a client nothing is fetched and loaded never turns true.
        val c = client ?: return@LaunchedEffect
        // With a preview page the fetch is skipped and loaded stays false, so only the preview
        // entries are shown.
        if (previewPage != null) return@LaunchedEffect
        runCatching { c.fetchClubHistory(clubId, 1) }.getOrNull()?.let {
            entries.value = it.entries
            older.value = it.older
            page.value = 1
        }
        loaded.value = true
    }

    LazyColumn(appBandedList(modifier)) {
        clubHistoryItems(shown, previewPage, loaded, schedule, now, older, client, scope, clubId, page, entries, loading, this)
    }
}
