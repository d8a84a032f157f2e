/*
 * Renders the screens a user lands on after opening a club invite link, a club-code link or a club
 * workout link. Each screen goes through Door, which stacks its content, an optional spinner and
 * an optional error caption in one scrolling, centred column. The invite and code screens branch
 * first on DoorState (signed out, loading, failed, loaded) and then on fields of the resolved
 * link. The workout screen takes an already-resolved link. The busy, failure and asked flags and
 * every click callback belong to the caller; these functions only read them and forward taps.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import app.zenmerex.android.sync.ClubInviteLink
import app.zenmerex.android.sync.ClubWorkoutLink
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.appGround

import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.Link2
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserPlus
import com.composables.icons.lucide.Users
import com.composables.icons.lucide.WifiOff

// The answers to a club address you were sent.
@Composable
private fun Door(
    busy: Boolean,
    failure: String?,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // Padding comes after verticalScroll in the chain, so the vertical padding sits inside the
    // scrolled area and moves with the content instead of staying fixed at the edges.
    Column(
        modifier = modifier
            .fillMaxSize()
            .appGround()
            .verticalScroll(rememberScrollState())
            .padding(vertical = AppTheme.Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The order is content first, then spinner, then error, so a busy spinner or a failure
        // message always appears below the door's buttons rather than replacing them.
        content()
        if (busy) Spinner()
        // A null failure hides the caption entirely; busy and failure are independent, so both can
        // show at once.
        if (failure != null) {
            AppText(
                failure,
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.error,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppTheme.Spacing.md),
            )
        }
    }
}

// ── The spinner ───────────────────────────────────────────────────────────
// Shown while the link resolves, and instead of the resolved screen.
@Composable
private fun Loading() {
    // The top padding keeps this spinner from sitting flush against the top of the column.
    Box(
        modifier = Modifier.padding(top = AppTheme.Spacing.xl),
        contentAlignment = Alignment.TopStart,
    ) { Spinner() }
}

// The one big primary button a door offers.
@Composable
private fun PrimaryAction(
    title: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Fixes the primary variant and big size; the "Try again" buttons call AppButton directly and
    // so keep its default variant.
    AppButton(
        title,
        onClick = onClick,
        variant = ButtonVariant.Primary,
        size = ButtonSize.Big,
        enabled = enabled,
    )
}

// ── The invite door ───────────────────────────────────────────────────────

@Composable
fun ClubInviteDoor(
    state: DoorState<ClubInviteLink>,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    failure: String? = null,
    onSignIn: () -> Unit = {},
    onJoin: () -> Unit = {},
    onRetry: () -> Unit = {},
) {
    Door(busy, failure, modifier) {
        when (state) {
            DoorState.SignedOut -> EmptyStateView(
                icon = Lucide.UserPlus,
                title = "You've been invited to a club",
                message = "Sign in to see which one and join it.",
            ) { PrimaryAction("Sign in", onClick = onSignIn) }
            DoorState.Loading -> Loading()
            DoorState.Failed -> EmptyStateView(
                icon = Lucide.WifiOff,
                title = "Couldn\u2019t open this invite",
                message = "Check your connection and try again.",
            ) { AppButton("Try again", onClick = onRetry, size = ButtonSize.Big) }
            is DoorState.Loaded -> {
                // The branches are checked in order, so the member case wins over the invite's
                // state.
                val invite = state.value
                // A member who tapped one: say nothing.
                if (invite.alreadyAMember && invite.clubId != null) {
                    Loading()
                } else if (invite.state == "open") {
                    EmptyStateView(
                        icon = Lucide.Users,
                        title = invite.clubName ?: "A club",
                        message = invite.inviterName
                            ?.plus(" invited you to join.")
                            ?: "You've been invited to join.",
                    ) {
                        // Disabling while busy stops a second join request from being sent before
                        // the first one settles.
                        PrimaryAction(
                            "Join ${invite.clubName ?: "the club"}",
                            enabled = !busy,
                            onClick = onJoin,
                        )
                    }
                } else {
                    EmptyStateView(
                        icon = Lucide.Link2,
                        title = invite.clubName ?: "This invite",
                        message = inviteDeadMessage(invite.state),
                    )
                }
            }
        }
    }
}

/**
 * Turns a non-open invite state into user text. For example, "expired" tells the user to ask for a
 * new invite, while any unlisted string, including "open", gets the generic dead-link line.
 */
internal fun inviteDeadMessage(state: String): String = when (state) {
    "redeemed" -> "That invite has already been used."
    "expired" -> "That invite has expired. Ask the club for a new one."
    "revoked" -> "That invite was withdrawn."
    else -> "This invite link doesn\u2019t lead anywhere."
}

// ── The club-code door ────────────────────────────────────────────────────

@Composable
fun ClubCodeDoor(
    state: DoorState<CodeDoor>,
    modifier: Modifier = Modifier,
    /** Whether the user has just asked to join. */
    asked: Boolean = false,
    busy: Boolean = false,
    failure: String? = null,
    onSignIn: () -> Unit = {},
    onAsk: () -> Unit = {},
    onRetry: () -> Unit = {},
) {
    Door(busy, failure, modifier) {
        when (state) {
            DoorState.SignedOut -> EmptyStateView(
                icon = Lucide.Users,
                title = "You've been sent a club link",
                message = "Sign in to see which club it is.",
            ) { PrimaryAction("Sign in", onClick = onSignIn) }
            DoorState.Loading -> Loading()
            DoorState.Failed -> EmptyStateView(
                icon = Lucide.WifiOff,
                title = "Couldn\u2019t open this club link",
                message = "Check your connection and try again.",
            ) { AppButton("Try again", onClick = onRetry, size = ButtonSize.Big) }
            is DoorState.Loaded -> when (val door = state.value) {
                // A code that matches no club.
                CodeDoor.Unknown -> EmptyStateView(
                    icon = Lucide.Link,
                    title = "This club link doesn\u2019t work",
                    message = "The club may have made a new one. Ask them for it.",
                )
                is CodeDoor.Club -> {
                    // The resolved club link carries the membership string and the autoApproves
                    // flag that the branches below read.
                    val link = door.link
                    // Order matters: a "member" result shows the spinner even when asked is true,
                    // and only after that do asked or "pending" switch to the waiting view.
                    when {
                        // A member who tapped one: say nothing.
                        link.membership == "member" -> Loading()
                        // The local asked flag lets the waiting view appear right after onAsk
                        // fires, before a reloaded link reports "pending".
                        asked || link.membership == "pending" -> EmptyStateView(
                            icon = Lucide.Clock,
                            title = link.clubName,
                            message = "You've asked to join. A club admin will let you in.",
                        )
                        else -> EmptyStateView(
                            icon = Lucide.Users,
                            title = link.clubName,
                            message = if (link.autoApproves)
                                "You've been sent a link to this club."
                            else
                                "You've been sent a link to this club. An admin approves each request.",
                        ) {
                            // autoApproves picks both the label here and the message above, so
                            // "Join" pairs with the short message and "Ask to join" with the
                            // approval note.
                            PrimaryAction(
                                if (link.autoApproves) "Join" else "Ask to join",
                                enabled = !busy,
                                onClick = onAsk,
                            )
                        }
                    }
                }
            }
        }
    }
}

// ── The workout door ──────────────────────────────────────────────────────

@Composable
fun ClubWorkoutDoor(
    link: ClubWorkoutLink,
    modifier: Modifier = Modifier,
    /** The request this visit just made. */
    asked: Boolean = false,
    busy: Boolean = false,
    failure: String? = null,
    onAsk: () -> Unit = {},
) {
    // Either the request made on this visit or the server's hasAsked flag counts as waiting.
    val waiting = asked || link.hasAsked
    Door(busy, failure, modifier) {
        EmptyStateView(
            icon = Lucide.Users,
            title = link.clubName,
            message = if (waiting)
                "Your request is with a club admin. ${link.workoutTitle} is waiting on the other side."
            else
                "Join to see ${link.workoutTitle}.",
        ) {
            // While waiting, the trailing content is left empty, so the user sees only the message
            // and has no way to send a second request.
            if (!waiting) {
                PrimaryAction(
                    if (link.autoApproves) "Join" else "Ask to join",
                    enabled = !busy,
                    onClick = onAsk,
                )
            }
        }
    }
}
