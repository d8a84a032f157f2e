package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.zenmerex.android.sync.ClubActivity
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.ui.shared.AppBackButton

@Composable
private fun membersMenuContent(
    onPush: (ClubRoute) -> Unit,
    close: () -> Unit,
    club: ClubSummary,
    requests: MutableState<List<JoinRequest>>,
    detail: MutableState<ClubDetail?>,
) {
    // The count is shown only when there is at least one request.
    val requestsLabel =
        if (requests.value.isEmpty()) "Requests to join" else "Requests to join (${requests.value.size})"
    // The remember keys the MutableState holder, not its list, so the click reads requests.value
    // when it fires and pushes the current list.
    val openRequests = remember(close, onPush, club, requests) {
        {
            close()
            onPush(ClubRoute.AdminRequests(club, requests.value))
        }
    }
    ClubMenuItem(text = requestsLabel, onClick = openRequests)
    val openInvites = remember(close, onPush, club, detail) {
        {
            close()
            onPush(
                ClubRoute.AdminInvites(
                    club,
                    membersDetail(detail)?.autoApproveRequests ?: false,
                ),
            )
        }
    }
    ClubMenuItem(text = "Invites", onClick = openInvites)
}

@Composable
private fun ActivityPage(route: ClubRoute.Activity, env: ClubsEnvironment, back: () -> Unit) {
    val club = route.club
    // The feed stays null until the first fetch ends; after that it is always a list, possibly
    // empty.
    var feed by remember(club.id) { mutableStateOf<List<ClubActivity.FeedItem>?>(null) }
    // A failed load shows an empty feed.
    LaunchedEffect(club.id) {
        feed = runCatching { env.client.fetchClubActivity(club.id, 50) }.getOrNull()?.feed ?: emptyList()
    }
    AppBackButton(title = "", onBack = back)
    val schedule = remember(route.context.timeZone) {
        ClubSchedule.of(club.id, route.context.timeZone ?: club.timeZone)
    }
    ClubRecentActivityView(clubName = route.context.name ?: club.name, feed = feed, schedule = schedule)
}
