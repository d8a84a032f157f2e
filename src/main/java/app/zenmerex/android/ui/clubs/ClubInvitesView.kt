package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ClubInviteRow
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.appBandedList
import java.time.Instant
import java.util.UUID

/** The invites page's title. */
internal val clubPageHeadContent: @Composable () -> Unit = ClubAdminMoreSingletons.invitesTitleContent

/** The invites page's empty state. */
internal val emptyRowContent: @Composable () -> Unit = ClubAdminMoreSingletons.noInvitesContent

/** Whether the invite can still be used. */
val ClubInviteRow.isOpen: Boolean get() = state == "open"

/**
 * The club's personal invites: create one, copy or share its link, withdraw it. Loads the list
 * once per club and again after each create or withdraw.
 */
@Composable
fun ClubInvitesView(
    clubId: UUID,
    clubName: String,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    autoApprove: Boolean = false,
    previewInvites: List<ClubInviteRow>? = null,
    now: Instant = Instant.now(),
) {
    val runner = rememberAdminRunner()
    // Keyed on clubId, so another club starts empty and loads again.
    val invites = remember(clubId) { mutableStateOf<List<ClubInviteRow>>(emptyList()) }
    val loaded = remember(clubId) { mutableStateOf(false) }
    val reloads = remember { mutableStateOf(0) }
    // The row waiting for the withdraw confirmation.
    val confirmsWithdraw = remember { mutableStateOf<ClubInviteRow?>(null) }
    val schedule = remember(clubId) { ClubSchedule.of(clubId, null) }
    val shown = previewInvites ?: invites.value

    // A failed fetch keeps the list it had, and still counts as loaded.
    LaunchedEffect(clubId, reloads.value) {
        val c = client ?: return@LaunchedEffect
        if (previewInvites != null) return@LaunchedEffect
        runCatching { c.fetchClubInvites(clubId) }.getOrNull()?.let { invites.value = it }
        loaded.value = true
    }

    // Without a client there is nothing to create or withdraw, so the list isn't drawn either.
    if (client != null) {
        LazyColumn(modifier = modifier.appBandedList()) {
            clubInviteItems(
                autoApprove, shown, previewInvites, client, runner, clubId, reloads, loaded, schedule, now,
                confirmsWithdraw,
            )
        }
    }

    confirmsWithdraw.value?.let { row ->
        ClubAlert(
            title = "Withdraw this invite?",
            message = "The link stops working. Anyone who already joined with it stays a member.",
            confirmTitle = "Withdraw",
            onCancel = { confirmsWithdraw.value = null },
            onConfirm = { confirmedWithdraw(client, runner, confirmsWithdraw, clubId, row, reloads) },
            destructive = true,
        )
    }
    AdminRunnerChrome(runner, clubName)
}
