package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubErgResult
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

private suspend fun setClubErgAndUpdate(
    api: SyncClient,
    clubId: UUID,
    choice: ErgChoice,
    lastErgChange: MutableState<ClubErgResult?>,
) {
    // The state is assigned only after setClubErg returns; a throw leaves it unchanged.
    lastErgChange.value = api.setClubErg(clubId, choice.erg)
}
