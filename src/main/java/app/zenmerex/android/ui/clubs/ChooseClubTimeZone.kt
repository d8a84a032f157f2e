/*
 * Sets a club's time zone through the sync client, then passes the returned value on with the
 * chosen state.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

suspend fun chooseClubTimeZone(api: SyncClient, clubId: UUID, zone: String, chosen: MutableState<String>) {
    val saved = api.setClubTimeZone(clubId = clubId, tzName = zone)
    // Uses the value the client returned rather than the requested zone.
    setClubTimeZoneChosen(chosen, saved)
}
