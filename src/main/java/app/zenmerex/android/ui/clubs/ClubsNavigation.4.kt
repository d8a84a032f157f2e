package app.zenmerex.android.ui.clubs

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubActivity
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.ui.live.shareLink
import app.zenmerex.android.ui.shared.MenuDivider

// State accessors for the club detail page, the composable that builds its
// menu items, and the leave-club helper.

private fun readClubDetailState(state: MutableState<ClubDetailState>): ClubDetailState = state.value
private fun writeClubDetailState(state: MutableState<ClubDetailState>, value: ClubDetailState) {
    state.value = value
}

private fun readReloads(state: MutableState<Int>): Int = state.value
private fun writeReloads(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readActivity(state: MutableState<ClubActivity>): ClubActivity = state.value
private fun writeActivity(state: MutableState<ClubActivity>, value: ClubActivity) {
    state.value = value
}
private fun readConfirmsLeave(state: MutableState<Boolean>): Boolean = state.value
private fun writeConfirmsLeave(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readRemoved(state: MutableState<List<ClubWorkoutItem>>): List<ClubWorkoutItem> = state.value
private fun writeRemoved(
    state: MutableState<List<ClubWorkoutItem>>,
    value: List<ClubWorkoutItem>,
) {
    state.value = value
}

/**
 * The detail page's menu items: the admin items first (when the viewer is an
 * admin), then "Share the club link" once the club link is loaded, then
 * "Leave club" when the viewer is not the owner. Groups are separated by a
 * divider.
 */
@Composable
private fun detailMenuItems(
    isAdmin: Boolean,
    onPush: (ClubRoute) -> Unit,
    club: ClubSummary,
    context: ClubContext,
    detail: ClubDetail?,
    isOwner: Boolean,
    runner: AdminRunner,
    androidContext: Context,
    confirmsLeave: MutableState<Boolean>,
    close: () -> Unit,
) {
    if (isAdmin) {
        // Each handler closes the menu before navigating or sharing.
        ClubMenuItem(
            label = "Manage workouts",
            onClick = {
                close(); onPush(ClubRoute.ManageWorkouts(club, context))
            },
        )
        ClubMenuItem(
            label = "Manage series",
            onClick = {
                close(); onPush(ClubRoute.AdminSeriesList(club, context))
            },
        )
        MenuDivider()
        ClubMenuItem(
            label = "Club settings", onClick = { close(); onPush(ClubRoute.Admin(club, context)) },
        )
        ClubMenuItem(
            label = "Pulse", onClick = { close(); onPush(ClubRoute.AdminPulse(club)) },
        )
    }
    detail?.clubLink?.let { link ->
        if (isAdmin) MenuDivider()
        ClubMenuItem(
            label = "Share the club link",
            onClick = { close(); shareLink(androidContext, link) },
        )
    }
    if (!isOwner) {
        // A divider is drawn only when an earlier group was drawn: the admin items, or the share
        // item, which appears exactly when clubLink is non-null.
        if (isAdmin || detail?.clubLink != null) MenuDivider()
        // Disabled while the runner is busy so no second request can start from the menu. Clicking
        // only raises the confirmation; leaveClub does the request.
        ClubMenuItem(
            label = "Leave club",
            destructive = true,
            enabled = !runner.busy,
            onClick = {
                close(); confirmsLeave.value = true
            },
        )
    }
}

private fun leaveClub(
    env: ClubsEnvironment,
    club: ClubSummary,
    runner: AdminRunner,
    confirmsLeave: MutableState<Boolean>,
    onLeft: () -> Unit,
) {
    // The confirmation is cleared before the request starts, so the dialog closes whether the
    // leave succeeds or fails.
    confirmsLeave.value = false
    // onLeft runs only on success; a failed leave leaves the viewer on the page.
    runner.run(action = { env.client.leaveClub(clubId = club.clubId) }, onSuccess = { onLeft() })
}
