/*
 * Renders the clubs screen as one lazy list whose content is chosen from the sign-in flag and a
 * ClubsState: a sign-in prompt, a loading spinner, an empty state with a join button, or banded
 * sections of joined clubs and pending join requests. ClubsView picks one branch per composition
 * and hands each branch to a composable below, passing the open, join and sign-in callbacks down
 * unchanged. Within the banded sections only club rows are tappable; pending rows are status only.
 * The header spacing constant and the loading and pending rows are internal, so other code in the
 * module can reuse them.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.PendingAsk
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.ClubPicture
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.IconDisc
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRows

import com.composables.icons.lucide.Hourglass
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Users

import java.util.UUID

/**
 * The Clubs list.
 */
@Composable
fun ClubsView(
    state: ClubsState,
    isSignedIn: Boolean,
    modifier: Modifier = Modifier,
    onOpenClub: (UUID) -> Unit = {},
    onJoin: () -> Unit = {},
    onSignIn: () -> Unit = {},
) {
    // Both lists are read from whatever ClubsState is current, Loading included, so the empty
    // check below always compares the lists that state carries.
    val clubs = state.clubs
    val pending = state.pending
    // Branch order matters: signed-out wins over everything, the spinner shows only while the
    // first fetch is loading, and the empty state once it has loaded or failed with both lists
    // empty. If clubs arrive before settling, the list shows at once.
    LazyColumn(modifier = modifier.appBandedList()) {
        // A signed-out member is told to sign in rather than promised an empty list.
        if (!isSignedIn) { bandedPlainRow("signed-out") { SignedOutState(onSignIn) } }
        else if (state is ClubsState.Loading) { bandedPlainRow("loading") { LoadingState() } }
        else if (clubs.isEmpty() && pending.isEmpty()) { bandedPlainRow("empty") { EmptyState(onJoin) } }
        else {
            // Listed clubs are directly tappable. Pending asks are not: they are a status (an
            // admin must act).
            item(key = "list-top") { Spacer(Modifier.height(PLAIN_LIST_HEADER_TOP)) }
            // Each band renders only when its list has entries: with no clubs and one pending ask,
            // only the "Waiting for an admin" band appears under the top spacer.
            if (clubs.isNotEmpty()) {
                // The second argument is the count shown beside the title, so three clubs show
                // "3"; the band key is a fixed string that differs from any row key.
                bandHeader("My clubs", clubs.size.toString(), "band-clubs")
                // Rows are keyed by the club id's string form, so each club should appear once in
                // the list for its row to keep a stable identity.
                bandedRows(
                    clubs,
                    key = { it.id.toString() },
                ) { club -> ClubRow(club) { onOpenClub(club.id) } }
            }
            // Pending asks are keyed by the club they were sent to, since an ask carries no id of
            // its own here.
            if (pending.isNotEmpty()) {
                bandHeader("Waiting for an admin", pending.size.toString(), "band-pending")
                bandedRows(
                    pending,
                    key = { it.clubId.toString() },
                ) { PendingRow(it) }
            }
        }
    }
}

/**
 * The space above the first `band-*` header in the list branch.
 */
internal val PLAIN_LIST_HEADER_TOP = 22.dp

/** Shown while signed in, while the first fetch is loading. */
@Composable
internal fun LoadingState() {
    // The spinner shows no text, so the semantics description gives screen readers the word
    // "Loading" for the whole box.
    Box(
        Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.xl).semantics { contentDescription = "Loading" },
        contentAlignment = Alignment.Center,
    ) { Spinner() }
}

/**
 * A sign-in prompt whose only action is a full-width primary button that calls onSignIn.
 */
@Composable
private fun SignedOutState(onSignIn: () -> Unit) {
    EmptyStateView(
        icon = Lucide.Users,
        title = "Clubs need an account",
        message = "A club posts sessions its members row together, and ranks what everybody held. Signing in is an ZenmeRex account \u2014 an email address and a code.",
        modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.md),
    ) {
        // The button sits in the EmptyStateView body slot, below the icon, title and message.
        AppButton(
            onClick = onSignIn,
            variant = ButtonVariant.Primary,
            fullWidth = true,
            height = AppTheme.ControlHeight.lg,
        ) { AppText("Sign in") }
    }
}

@Composable
private fun EmptyState(onJoin: () -> Unit) {
    // The Join primary and the "Clubs are created at…" hint render as siblings in the
    // EmptyStateView body.
    EmptyStateView(
        icon = Lucide.Users,
        title = "You are in no clubs",
        message = "A club posts sessions its members row together, and ranks what everybody held. To join one, open the club link a member sent you.",
        modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.md),
    ) {
        // Spacing sm separates the button from the hint. Start alignment matters little here
        // because both children fill the width.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            // Tapping calls onJoin, supplied by ClubsView's caller; this view does no joining
            // itself.
            AppButton(
                onClick = onJoin,
                variant = ButtonVariant.Primary,
                fullWidth = true,
                height = AppTheme.ControlHeight.lg,
            ) { AppText("Join a club") }
            // The hint fills the width so that TextAlign.Center centres it across the column, even
            // though the column aligns its children to the start.
            AppText(
                "Clubs are created at clubhouse.example.",
                modifier = Modifier.fillMaxWidth(),
                style = AppTheme.Typography.footnote,
                color = AppTheme.Palette.textSecondary,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * One tappable joined-club row: picture, name, member count, an optional admin tag and a trailing
 * chevron, with onOpen fired for a tap anywhere on it.
 */
@Composable
private fun ClubRow(club: ClubSummary, modifier: Modifier = Modifier, onOpen: () -> Unit = {}) {
    // Opening an already-joined club: the whole row is one target, the club on the left and a
    // chevron on the right.
    Row(
        modifier = modifier.fillMaxWidth()
            // Declared a Button so TalkBack announces the row as one.
            .clickable(role = Role.Button, onClick = onOpen)
            .appSectionBody(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight of 1f lets this stack take the space left over after the chevron, which keeps
        // the chevron at the row's right edge.
        AdaptiveStack(
            spacing = AppTheme.Spacing.sm,
            modifier = Modifier.weight(1f).padding(vertical = AppTheme.Spacing.micro),
        ) {
            ClubPicture(
                clubID = club.id,
                name = club.name,
                colour = club.brandColour,
                hasImage = club.hasImage,
                size = AppTheme.ControlHeight.md,
                imageVersion = club.imageVersion,
            )
            // Name above member count, spaced micro apart.
            Column(Modifier.flexible(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
                AppText(club.name, style = AppTheme.Typography.headline)
                // The suffix is dropped only for exactly one: 1 gives "1 member", while 0 gives "0
                // members" and 12 gives "12 members".
                AppText(
                    "${club.memberCount} member" + if (club.memberCount == 1) "" else "s",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            }
            // This gap is added whether or not the admin tag follows.
            Spacer(Modifier.width(AppTheme.Spacing.xs))
            // The role must equal "admin" exactly; any other value, including other casing, shows
            // no tag.
            if (club.role == "admin") {
                AppTag("admin", kind = TagKind.Neutral)
            }
        }
        // The chevron uses the footnote style made bold.
        NavigationChevron(AppTheme.Typography.footnote.copy(fontWeight = FontWeight.Bold))
    }
}

/**
 * A non-interactive row for one pending join request; its modifier is applied unchanged to the
 * outer Row and no click handler is added.
 */
@Composable
internal fun PendingRow(ask: app.zenmerex.android.sync.PendingAsk, modifier: Modifier = Modifier) {
    // A join request sitting with an admin, hourglass-marked; it opens nothing.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
        // The hourglass disc is the same height as a club picture, so pending rows line up with
        // club rows.
        IconDisc(icon = Lucide.Hourglass, size = AppTheme.ControlHeight.md, iconFont = AppTheme.Typography.callout)
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
            // The name comes from the ask itself, so the club can be shown before the member has
            // joined it.
            AppText(ask.name, style = AppTheme.Typography.headline)
            AppText(
                text = "An admin has to let you in",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
}
