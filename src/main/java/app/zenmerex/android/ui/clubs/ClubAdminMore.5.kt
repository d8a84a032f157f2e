package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ClubInviteRow
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.appBandedList
import java.time.Instant
import java.util.UUID

// Club invites: loads the invites, lists them and asks before withdrawing one.
@Composable
fun ClubInvitesView(
    clubId: UUID,
    clubName: String,
    modifier: Modifier = Modifier,
    autoApprove: Boolean = false,
    client: SyncClient? = null,
    previewInvites: List<ClubInviteRow>? = null,
    now: Instant = Instant.now(),
) {
    val runner = rememberAdminRunner()
    // The list and loaded flag are keyed on clubId, so switching clubs starts empty and loading
    // again. The pending withdrawal and reload counter below are not keyed.
    var invites by remember(clubId) { mutableStateOf<List<ClubInviteRow>>(emptyList()) }
    var loaded by remember(clubId) { mutableStateOf(false) }
    var confirmInviteToWithdraw by remember { mutableStateOf<ClubInviteRow?>(null) }
    // Bumping this restarts the LaunchedEffect, which refetches after a create or withdraw.
    var reload by remember { mutableStateOf(0) }
    // A preview list, when given, always wins over fetched invites.
    val shown = previewInvites ?: invites
    val s = ClubSchedule.of(clubId = clubId, schedule = null)

    // A failed fetch keeps the current list.
    LaunchedEffect(clubId, reload) {
        // In preview or without a client nothing is fetched and loaded stays false, so an empty
        // preview list shows the loading title with no highlight.
        if (client == null || previewInvites != null) return@LaunchedEffect
        // loaded turns true even when the fetch fails, so an empty list then reads "No invites
        // yet" rather than "Loading invites…".
        invites = runCatching { client.fetchClubInvites(clubId) }.getOrDefault(invites)
        loaded = true
    }
    LazyColumn(modifier = modifier.appBandedList()) {
        if (autoApprove) {
            item {
                ClubNotice(
                    "Invites waive approval",
                    "Anyone signing up with one of these links is added instantly, and the club is emailed. This spares a matching invite over popping.",
                    ClubPalette.amber,
                )
            }
        }
        when {
            shown.isEmpty() -> item {
                ClubEmpty(
                    glyph = "✉",
                    title = if (loaded) "No invites yet" else "Loading invites…",
                    detail = "Send a link by email or copy one to paste in a chat. Links expire in a week.",
                    tint = ClubPalette.slate,
                    action = if (client == null) null else EmptyAction("Create invite") {
                        clubFiredBlocking(runner, { client.createClubInvite(clubId) }) { reload += 1 }
                    },
                    highlight = loaded && previewInvites == null,
                )
            }
            else -> {
                item {
                    ClubSectionHeader("${shown.size} active")
                }
                // Keyed by invite id so rows keep their identity across reloads.
                items(shown, key = { it.id.toString() }) { invite ->
                    val labels = ClubInviteRules.labels(invite, now)
                    ClubInviteRow(
                        token = invite.token,
                        labels = labels,
                        tone = if (ClubInviteRules.isSpent(invite, now)) ClubPalette.amber else ClubPalette.slate,
                        canCopy = client != null,
                        canRevoke = client != null,
                        onCopy = { client?.copyInviteLink(invite.token) },
                        onShare = {
                            val link = client?.inviteUrl(invite.token) ?: return@ClubInviteRow
                            s.share(
                                link = link,
                                recipient = null,
                                headline = "Club invite",
                                message = "Tap to join: ${labels.joinToString(" · ")}",
                            )
                        },
                        onRevoke = { confirmInviteToWithdraw = invite },
                    )
                }
                // Only reached with a non-empty list; the empty state offers its own create
                // action.
                item {
                    ClubSectionHeader("Issue a link")
                    ClubCta.Fill(
                        label = "Issue an invite link",
                        glyph = "✉",
                        hint = "Sign-up link",
                        detail = "Anyone with it may sign up, then waits for your approval (Membership review). Share it privately. Links expire in a week.",
                        color = ClubPalette.ink,
                        onClick = {
                            clubFiredBlocking(runner, { client!!.createClubInvite(clubId) }) { reload += 1 }
                        },
                    )
                }
            }
        }
    }
    // The pending invite is cleared before the withdrawal is fired, so the dialog closes at once
    // instead of waiting on the call.
    confirmInviteToWithdraw?.let { invite ->
        ClubAlert(
            "Withdraw this invite?",
            "The link stops working. Anyone who already joined with it stays a member.",
            "Withdraw",
            onDismiss = { confirmInviteToWithdraw = null },
            onConfirm = {
                confirmInviteToWithdraw = null
                clubFiredBlocking(runner, { client!!.revokeClubInvite(clubId, invite.id) }) {
                    reload += 1
                }
            },
            destructive = true,
        )
    }
    AdminRunnerChrome(runner, clubName)
}
