package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.Lucide
import app.zenmerex.android.sync.ClubInviteRow
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import java.net.URI
import java.time.Instant
import java.util.UUID

private fun submitInvite(client: SyncClient?, runner: AdminRunner, clubId: UUID, reloads: MutableState<Int>) {
    // Without a client, no invite is created and no reload happens.
    val c = client ?: return
    runner.run({ createInvite(c, clubId) }) { reloadInvites(reloads) }
}

@Composable
private fun withdrawRowContent(
    runner: AdminRunner,
    row: ClubInviteRow,
    schedule: ClubSchedule,
    now: Instant,
    confirmsWithdraw: MutableState<ClubInviteRow?>,
) {
    Column(modifier = Modifier.clubMenuRow(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            ClubMenuIconTile(icon = Lucide.Link)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            ) {
                AppText(inviteWho(row), style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
                row.expiresAt?.let { expiry ->
                    AppText(
                        "Expires ${schedule.moment(expiry, now)}",
                        style = AppTheme.Typography.caption,
                        color = AppTheme.Palette.textSecondary,
                    )
                }
            }
            row.url?.let { LinkActions(it, "invite link") }
        }
        // Indented by tile width plus the row gap so the button lines up under the text column. It
        // is disabled while the runner is busy.
        AppButton(
            title = "Withdraw", variant = ButtonVariant.Danger, size = ButtonSize.Small,
            onClick = { confirmWithdrawRow(row, confirmsWithdraw) },
            enabled = !runner.busy,
            modifier = Modifier.padding(start = AppTheme.Control.menuIconTile + AppTheme.Spacing.sm),
        )
    }
}

private fun confirmWithdrawRow(row: ClubInviteRow, confirmsWithdraw: MutableState<ClubInviteRow?>) {
    // Only records the row awaiting confirmation; nothing is withdrawn until confirmedWithdraw
    // runs.
    confirmsWithdraw.value = row
}

private fun confirmedWithdraw(
    client: SyncClient?,
    runner: AdminRunner,
    confirmsWithdraw: MutableState<ClubInviteRow?>,
    clubId: UUID,
    row: ClubInviteRow,
    reloads: MutableState<Int>,
) {
    // Cleared before the client check, so the pending confirmation is dropped even when a null
    // client makes this a no-op.
    confirmsWithdraw.value = null
    val c = client ?: return
    runner.run({ withdrawInvite(c, clubId, row) }) { reloadInvites(reloads) }
}

// Splits a URL into host and raw path; a URL that can't be parsed or has no host comes back whole.
fun linkParts(url: String): Pair<String, String> {
    // The URI constructor throws on malformed input; runCatching turns that into null.
    val parsed = runCatching { URI(url) }.getOrNull()
    val host = parsed?.host
    val path = parsed?.rawPath
    // A hostless URI such as an opaque one yields the whole string and an empty path. The path
    // stays raw, so percent-escapes like %20 are kept.
    return if (host != null) host to (path ?: "") else url to ""
}
