package app.zenmerex.android.app

import app.zenmerex.android.sync.MeProfile
import app.zenmerex.android.sync.SyncClient

/** The server stores an opt-out flag, so "on" is sent inverted. */
internal suspend fun setLeaderboardsEnabled(client: SyncClient, on: Boolean): MeProfile =
    client.setLeaderboardOptOut(!on)
