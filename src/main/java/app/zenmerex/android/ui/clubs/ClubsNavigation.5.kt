package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.zenmerex.android.sync.JoinRequest
import app.zenmerex.android.ui.shared.AppBackButton

// ===========================================================================
// Member-management page
// ===========================================================================

@Composable
private fun MembersPage(
    route: ClubRoute.Members,
    env: ClubsEnvironment,
    onPush: (ClubRoute) -> Unit,
    back: () -> Unit,
) {
    val club = route.club
    // Keyed on club.id, so opening another club drops the old detail and reseeds it from that
    // route.
    val detailState = remember(club.id) { mutableStateOf(route.detail) }
    var detail by detailState
    val requestsState = remember(club.id) { mutableStateOf<List<JoinRequest>>(emptyList()) }
    var requests by requestsState
    // Each increment reruns the effect below, reloading detail and requests.
    var refresh by remember { mutableStateOf(0) }

    // Until detail arrives, the club's role string decides admin rights.
    val isAdmin = detail?.isAdmin ?: (club.role == "admin")

    LaunchedEffect(club.id, refresh) {
        // The first run uses the detail handed over by the route; later runs reload it.
        if (refresh > 0) {
            runCatching { env.client.fetchClubDetail(club.id) }.getOrNull()?.let { detail = it }
        }
        if (isAdmin) {
            // On failure the current request list is kept.
            requests = runCatching { env.client.fetchClubRequests(club.id) }.getOrDefault(requests)
        }
    }

    // The menu gets the state holders, not their values, so it can update requests and detail
    // here.
    AppBackButton(club.name, onBack = back, trailingContent = if (isAdmin) { { BarMenu("More") { close -> MembersMenu(onPush, club, requestsState, detailState, close) } } } else null)

    // A member change bumps refresh to reload.
    ClubMembersView(
        clubID = club.id,
        clubName = club.name,
        members = detail?.members,
        memberCount = detail?.memberCount ?: club.memberCount,
        isAdmin = isAdmin,
        loaded = route.loaded || detail != null,
        api = env.client,
        onChanged = { refresh += 1 },
    )
}
