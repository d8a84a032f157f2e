/*
 * Renders a club's member list as one lazy banded column and sends admin role changes and removals
 * to the sync client. The members argument decides the rows: a non-empty list gives one MemberRow
 * per member, and an empty list gives a "No members." row. A null list gives either a failure row
 * or a loading row, depending on loaded. MemberRow only reports a tap through its act callback;
 * ClubMembersView sends promote or demote straight to the admin runner, but holds a removal in the
 * removing state until the confirmation alert is answered. The runner's busy flag goes down to
 * every row, and onChanged is passed to the runner with each action.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import app.zenmerex.android.sync.ClubMember
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.IconDisc
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow

import com.composables.icons.lucide.CircleEllipsis
import com.composables.icons.lucide.Crown
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.User

import java.util.UUID

// The club member list: a "Members" band with one row per member — an avatar disc,
// the name and an owner / admin tag — and, for an admin on another's row, a ⋯ menu
// to Promote / Demote or Remove (owner rows take no management). Promotion and
// demotion run directly; removal asks first. Admin actions reload via [onChanged].
@Composable
fun ClubMembersView(
    clubId: UUID,
    clubName: String,
    members: List<ClubMember>?,
    memberCount: Int,
    isAdmin: Boolean,
    modifier: Modifier = Modifier,
    loaded: Boolean = true,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
) {
    // One runner serves every row and the removal alert, and its busy flag is passed to every
    // MemberRow.
    val runner = rememberAdminRunner()
    // Holds the member awaiting removal confirmation; null means no alert is shown. It is kept at
    // this level so the alert is drawn outside the list.
    var removing by remember { mutableStateOf<ClubMember?>(null) }
    LazyColumn(modifier = modifier.appBandedList()) {
        // The header number comes from memberCount, not members.size, so a count can show while
        // members is still null.
        bandHeader("Members", memberCount.toString(), "band-members")
        // The order of checks matters: a non-empty list first, then an empty one, and only then
        // the null cases split by loaded. For example, members = null with loaded = false shows
        // the loading row.
        if (members != null && members.isNotEmpty()) {
            // leadingRule is true only for the first member, where i == 0.
            members.forEachIndexed { i, m ->
                bandedRow("member-${m.userId}", leadingRule = i == 0) {
                    // act gives (promote, remove). Remove is checked first, so the promote flag is
                    // only read when remove is false.
                    MemberRow(m, isAdmin, runner.busy) { promote, remove ->
                        if (remove) {
                            // Removal does not run here; it only opens the confirmation alert
                            // below.
                            removing = m
                        } else if (client != null) {
                            // With no client, promote and demote taps do nothing. The action and
                            // onChanged are handed to the runner together.
                            runner.run(
                                {
                                    if (promote) {
                                        client.promoteClubMember(clubId, m.userId)
                                    } else {
                                        client.demoteClubMember(clubId, m.userId)
                                    }
                                },
                                onChanged,
                            )
                        }
                    }
                }
            }
        } else if (members != null) {
            bandedPlainRow("members-none") {
                AppText("No members.", color = AppTheme.Palette.textSecondary)
            }
        } else if (loaded) {
            // Members failed to load (as opposed to none yet) — say so.
            bandedPlainRow("members-failed") {
                AppText("Couldn't load members.", color = AppTheme.Palette.textSecondary)
            }
        } else {
            // This is reached when members is null and loaded is false, meaning the fetch has not
            // finished.
            bandedPlainRow("members-loading") {
                AppText("Loading members…", color = AppTheme.Palette.textSecondary)
            }
        }
      }

    // The alert shows whenever removing is set. Both buttons clear it first, so the alert closes
    // before the removal call is made.
    removing?.let { m ->
        ClubAlert(
            "Remove ${m.username} from the club?",
            message = "Their results stay on the club's boards.",
            confirmTitle = "Remove",
            onCancel = { removing = null },
            onConfirm = {
                removing = null
                if (client != null) runner.run({ client.removeClubMember(clubId, m.userId) }, onChanged)
            },
            destructive = true,
        )
    }
  // Takes the same runner the member actions use, along with the club name.
  AdminRunnerChrome(runner, clubName)
}

// One member row: avatar disc + name + a role tag (owner or admin), and for an admin
// on another's row a ⋯ menu with the role change / removal. `act(promote, remove)`
// reports the tap to the parent.
@Composable
private fun MemberRow(
    m: ClubMember,
    isAdmin: Boolean,
    busy: Boolean,
    act: (promote: Boolean, remove: Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().appSectionBody(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Owners get a crown in the primary text colour; everyone else gets a user icon in the
        // secondary colour.
        IconDisc(
            if (m.isOwner) Lucide.Crown else Lucide.User,
            tint = if (m.isOwner) AppTheme.Palette.textPrimary else AppTheme.Palette.textSecondary,
            size = AppTheme.ControlHeight.sm,
            iconFont = AppTheme.Typography.footnote,
            iconFilled = true,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        ) {
            AppText(m.username)
            // Ownership is checked before role, so an owner shows only the owner tag whatever its
            // role. A role other than "admin" shows no tag.
            if (m.isOwner) {
                AppTag("owner", kind = TagKind.Strong)
            } else if (m.role == "admin") {
                AppTag("admin", kind = TagKind.Neutral)
            }
        }
        // There is no menu on owner rows or on the viewer's own row, and none at all unless the
        // viewer is an admin.
        if (isAdmin && !m.isOwner && !m.isMe) {
            // Each row that shows a menu keeps its own open state inside this branch.
            var open by remember { mutableStateOf(false) }
            Box {
                // The tap target is at least the tap control height in both directions, and taps
                // are ignored while the runner is busy.
                Box(
                    modifier = Modifier
                        .sizeIn(minWidth = AppTheme.ControlHeight.tap, minHeight = AppTheme.ControlHeight.tap)
                        .clickable(enabled = !busy, role = Role.Button) { open = true },
                    contentAlignment = Alignment.Center,
                ) {
                    AppIcon(Lucide.CircleEllipsis, "Manage ${m.username}", tint = AppTheme.Palette.textSecondary)
                }
                AppDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // The role picks the toggle. Admin rows get Demote, which sends promote =
                    // false; any other role gets Promote, which sends promote = true.
                    val admin = m.role == "admin"
                    // Each item closes the menu before reporting, so the dropdown is gone when the
                    // alert or runner takes over.
                    ClubMenuItem(
                        title = if (admin) "Demote to member" else "Promote to admin",
                        onClick = { open = false; act(!admin, false) },
                    )
                    ClubMenuItem(
                        title = "Remove from club",
                        destructive = true,
                        onClick = { open = false; act(false, true) },
                    )
                }
            }
        }
    }
}

// One row in a ⋯ management menu; disabled rows are dimmed, destructive ones use the
// error colour.
@Composable
fun ClubMenuItem(
    title: String,
    destructive: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        contentAlignment = Alignment.TopStart,
    ) {
        AppText(
            title,
            color = when {
                // Disabled is checked before destructive, so a disabled destructive item uses the
                // tertiary colour, not the error colour.
                !enabled -> AppTheme.Palette.textTertiary
                destructive -> AppTheme.Palette.error
                else -> AppTheme.Palette.textPrimary
            },
        )
    }
}
