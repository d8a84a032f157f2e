/*
 * Lists a club's pending join requests and lets an admin approve or decline each one. Every
 * pending row shares one admin runner. A button tap sends the approve or decline call through that
 * runner. When the call succeeds, markDecided adds the request id to a local set of decided ids
 * and then calls onChanged. Each time the screen redraws, it subtracts that set from the incoming
 * list, so a decided row disappears even while the caller's list still contains it.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.JoinRequest
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.InitialsAvatar
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader
import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Lucide
import java.time.Instant
import java.util.UUID

/**
 * The people asking to join the club, each with Approve and Decline. A decided request leaves the
 * list at once; [onChanged] runs after each decision.
 */
@Composable
fun ClubRequestsView(
    clubId: UUID,
    clubName: String,
    requests: List<JoinRequest>,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
    now: Instant = Instant.now(),
) {
    // One runner serves every row, so its busy flag disables both buttons on all rows while any
    // single decision is in flight.
    val runner = rememberAdminRunner()
    // Ids decided on this screen; keyed on the club so another club starts with none.
    val decided = remember(clubId) { mutableStateOf<Set<UUID>>(emptySet()) }
    // Built with a null zone and kept per club; it is only used to format each request's "Asked"
    // time.
    val schedule = remember(clubId) { ClubSchedule.of(clubId, null) }
    // For example, requests A, B and C with decided = {B} give waiting = A and C, and the band
    // header shows 2.
    val waiting = requests.filter { it.id !in readDecided(decided) }
    LazyColumn(modifier = modifier.appBandedList()) {
        clubPageHead {
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
                AppText(
                    text = clubName,
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.inkMuted,
                )
                AppText(
                    text = "Requests to join",
                    style = AppTheme.Typography.pageTitle,
                )
            }
        }
        // Item keys ("gap", "empty", "band-waiting", "request-<id>", "foot-gap") must stay
        // distinct within this LazyColumn.
        item(key = "gap") { Spacer(Modifier.height(AppTheme.Spacing.lg)) }
        // The empty state also appears when every incoming request has been decided on this
        // screen, even before the caller sends a shorter list.
        if (waiting.isEmpty()) {
            bandedPlainRow("empty") {
                EmptyStateView(
                    icon = Lucide.Clock,
                    title = "Nobody is waiting.",
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            // The count shows the filtered waiting list, not the raw requests, so it drops by one
            // after each decision.
            menuHeader("Waiting", waiting.size.toString(), "band-waiting")
            waiting.forEachIndexed { i, request ->
                bandedRow("request-${request.id}", leadingRule = i == 0) {
                    // Without a client, a tap returns before runner.run, so nothing is sent and no
                    // error shows. markDecided is the success step, so a failed call leaves the
                    // row in the list.
                    RequestRow(request, schedule, now, busy = runner.busy,
                        onApprove = {
                            val c = client ?: return@RequestRow
                            runner.run({ approveRequest(c, clubId, request) }) { markDecided(request, decided, onChanged) }
                        },
                        onDecline = {
                            val c = client ?: return@RequestRow
                            runner.run({ declineRequest(c, clubId, request) }) { markDecided(request, decided, onChanged) }
                        },
                    )
                }
            }
        }
        item(key = "foot-gap") { Spacer(Modifier.height(AppTheme.Spacing.lg)) }
    }
    AdminRunnerChrome(runner, clubName)
}

// One request: who asks, when, their message, and the two answers.
@Composable
private fun RequestRow(
    request: JoinRequest,
    schedule: ClubSchedule,
    now: Instant,
    busy: Boolean,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
) {
    Column(modifier = Modifier.clubMenuRow(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            InitialsAvatar(request.name, tint = AppTheme.Palette.textSecondary)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
                AppText(request.name, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
                // A request with no askedAt gets no time line; it shows only the name.
                request.askedAt?.let {
                    AppText("Asked ${schedule.moment(it, now)}", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                }
            }
        }
        // A null or blank message adds no line; any other message is shown wrapped in curly
        // quotes.
        request.message?.takeIf { it.isNotBlank() }?.let {
            AppText("“$it”", style = AppTheme.Typography.subheadline, color = AppTheme.Palette.inkMuted)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            // Both buttons follow runner.busy, so a second tap cannot start another decision while
            // one is still running.
            AppButton("Approve", onClick = onApprove, variant = ButtonVariant.Primary, size = ButtonSize.Small, enabled = !busy)
            AppButton("Decline", onClick = onDecline, variant = ButtonVariant.Secondary, size = ButtonSize.Small, enabled = !busy)
        }
    }
}

/** Approve a join request. */
private suspend fun approveRequest(api: SyncClient, clubId: UUID, request: JoinRequest) {
    // Only request.id is passed; the other JoinRequest fields are ignored here.
    api.approveClubRequest(clubId, request.id)
}

/** Decline a join request. */
private suspend fun declineRequest(api: SyncClient, clubId: UUID, request: JoinRequest) {
    // Only request.id is passed; the other JoinRequest fields are ignored here.
    api.declineClubRequest(clubId, request.id)
}

/** Mark the request decided, then run [onChanged]. */
private suspend fun markDecided(
    request: JoinRequest,
    decided: MutableState<Set<UUID>>,
    onChanged: suspend () -> Unit,
) {
    // Set addition makes repeat marks harmless, since an already decided id stays once.
    writeDecided(decided, readDecided(decided) + request.id)
    // The id is recorded first, so the row is already hidden by the time the caller's onChanged
    // runs.
    onChanged()
}

/**
 * All reads and writes of the decided set go through these two helpers.
 */
private fun readDecided(state: MutableState<Set<UUID>>): Set<UUID> = state.value

private fun writeDecided(state: MutableState<Set<UUID>>, value: Set<UUID>) {
    state.value = value
}
