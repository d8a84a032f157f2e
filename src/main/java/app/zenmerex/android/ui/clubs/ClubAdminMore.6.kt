package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ClubInviteRow
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserRoundCheck
import java.time.Instant
import java.util.UUID

// List content of the club invites view: the create button (unless joins are auto-approved),
// then the live invites and the earlier ones.
internal fun LazyListScope.clubInviteItems(
    autoApprove: Boolean,
    shown: List<ClubInviteRow>,
    previewInvites: List<ClubInviteRow>?,
    client: SyncClient,
    runner: AdminRunner,
    clubId: UUID,
    reloads: MutableState<Int>,
    loaded: MutableState<Boolean>,
    schedule: ClubSchedule,
    now: Instant,
    confirmsWithdraw: MutableState<Boolean>,
) {
    clubPageHead(clubPageHeadContent)
    // A personal invite's point is skipping approval (see caption), so the button is left out when
    // joins are auto-approved anyway.
    if (!autoApprove) {
        item(key = "create") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppTheme.Spacing.md)
                    .padding(top = AppTheme.Spacing.sm),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            ) {
                // Disabled while the runner is busy, so a second tap cannot start another create
                // mid-request.
                AppButton(
                    "Create a personal invite",
                    onClick = remember(client, runner, clubId) { { createPersonalInvite(client, runner, clubId, reloads) } },
                    variant = ButtonVariant.Insertion,
                    fill = true,
                    enabled = !runner.busy,
                )
                AppText(
                    "Joins one person without approval. Works once, and expires.",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.inkFaint,
                )
            }
        }
    }
    when {
        // The empty row appears only once loading has finished or preview data is given. While
        // still loading with no rows, both bands below come out empty, so nothing is drawn instead
        // of a premature "empty".
        shown.isEmpty() && (loaded.value || previewInvites != null) -> bandedPlainRow("empty", first = false) { emptyRowContent() }
        else -> {
            // Each row lands in exactly one band by isOpen, keeping list order within each band.
            val open = shown.filter { it.isOpen }
            val past = shown.filter { !it.isOpen }
            if (open.isNotEmpty()) {
                menuHeader("Live", open.size.toString(), "band-live")
                // The band prefix keeps item keys distinct across bands; first marks the top row
                // of each band for its banding.
                open.forEachIndexed { index, row ->
                    bandedRow("open-${row.id}", first = index == 0) { inviteRowContent(runner, row, schedule, now, confirmsWithdraw) }
                }
            }
            if (past.isNotEmpty()) {
                // Unlike "Live", this header shows no count.
                menuHeader("Earlier", key = "band-earlier")
                past.forEachIndexed { index, row ->
                    bandedRow("past-${row.id}", first = index == 0) {
                        Row(
                            modifier = Modifier.clubMenuRow(),
                            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Redeemed invites get a check icon; every other past state gets the
                            // link icon.
                            ClubMenuIconTile(if (row.state == "redeemed") Lucide.UserRoundCheck else Lucide.Link)
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                            ) {
                                AppText(inviteWho(row), style = AppTheme.Typography.subheadline, color = AppTheme.Palette.inkMuted)
                                AppText(
                                    inviteStateLine(row),
                                    style = AppTheme.Typography.caption,
                                    color = AppTheme.Palette.textSecondary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
