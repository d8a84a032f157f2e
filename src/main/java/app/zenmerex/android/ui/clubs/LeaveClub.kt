package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubSummary

private suspend fun leaveClub(environment: ClubsEnvironment, summary: ClubSummary) {
    // Sends only the club id; no local state changes here.
    environment.client.leaveClub(summary.id)
}
