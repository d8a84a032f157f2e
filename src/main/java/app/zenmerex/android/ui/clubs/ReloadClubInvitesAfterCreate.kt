package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState

/**
 * Each call stores a new counter value, for example 4 becomes 5.
 */
suspend fun reloadClubInvitesAfterCreate(reloads: MutableState<Int>) {
    setClubInvitesReloads(reloads, clubInvitesReloads(reloads) + 1)
}
