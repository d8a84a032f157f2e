/*
 * Compose UI that marks a session as live and offers its live links. LiveMark shows a LIVE tag
 * that opens a dropdown, and LiveEventLinkItems fills that dropdown. LiveEventRow shows the same
 * two links as buttons instead. Both routes send sharing through shareLink, which starts a
 * plain-text chooser. RailWithLiveMark reads LiveSessionState to decide whether to draw the
 * SessionPositionRail and LiveMark row, an empty placeholder row, or nothing.
 */
package app.zenmerex.android.ui.live

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.WorkoutActionRowLabel
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.buttonLabelStyle

import com.composables.icons.lucide.Globe
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Radio
import com.composables.icons.lucide.Share

/**
 * "Live" mark for a live session. Tapping the LIVE tag opens a menu
 * with the session's live links, when there are any.
 */
@Composable
fun LiveMark(
    isLive: Boolean,
    modifier: Modifier = Modifier,
    links: LiveEventLinks? = null,
    onOpen: (String) -> Unit = {},
) {
    // When not live, nothing is composed and the remembered menu state is dropped, so the menu
    // starts closed if the session becomes live again.
    if (!isLive) return
    // Shared open flag: the tag click sets it, and both the menu's dismiss request and each item's
    // close callback clear it.
    var menuOpen by remember { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // A remembered interaction source combined with a null indication means the tag shows no
        // ripple when pressed.
        val interaction = remember { MutableInteractionSource() }
        AppTag(
            "LIVE",
            modifier = Modifier
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    // The tag only opens the menu when there is a link to offer.
                    enabled = links != null && !links.isEmpty,
                    onClick = { menuOpen = true },
                )
                .clearAndSetSemantics {
                    // clearAndSetSemantics replaces the tag's own text and icon semantics, so
                    // screen readers hear only this sentence.
                    contentDescription = "Live. Your club can follow this session."
                    if (links != null && !links.isEmpty) {
                        // The role is announced only under the same condition that enables the
                        // click, so a tag that cannot be tapped is not presented as a list.
                        role = Role.DropdownList
                    }
                },
            kind = TagKind.Accent,
            icon = Lucide.Radio,
        )
        // The menu is anchored at the Box's top-start corner. It can only open through the enabled
        // click, so it is never expanded without a link to show.
        AppDropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
        ) {
            LiveEventLinkItems(
                links = links,
                onOpen = onOpen,
                close = { menuOpen = false },
            )
        }
    }
}

/** Menu items for the live screen and the public live link. */
@Composable
fun LiveEventLinkItems(
    links: LiveEventLinks?,
    onOpen: (String) -> Unit,
    close: () -> Unit,
) {
    val context = LocalContext.current
    // Each item appears only when its field is non-null. With path null and publicUrl present, the
    // menu holds just the share row.
    links?.path?.let { path ->
        WorkoutActionRowLabel(
            title = "Open the live screen",
            icon = Lucide.Globe,
            modifier = Modifier
                .appPress(AppPress.Row) {
                    // The menu is closed before the action runs, so it is already dismissed if
                    // onOpen navigates away.
                    close()
                    onOpen(path)
                }
                .padding(
                    horizontal = AppTheme.Spacing.md,
                    vertical = 0.dp,
                ),
        )
    }
    links?.publicUrl?.let { url ->
        WorkoutActionRowLabel(
            title = "Share the public link",
            icon = Lucide.Share,
            modifier = Modifier
                .appPress(AppPress.Row) {
                    close()
                    // The context captured during composition is reused here, because LocalContext
                    // cannot be read inside a click lambda.
                    shareLink(context, url)
                }
                .padding(
                    horizontal = AppTheme.Spacing.md,
                    vertical = 0.dp,
                ),
        )
    }
}

/**
 * Watch card for a live session: a "Live now" header and buttons for
 * the in-app `/live` screen and for sharing the public live link, each
 * shown only when its link is present.
 */
@Composable
fun LiveEventRow(
    links: LiveEventLinks,
    onWatch: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is read during composition because the onClick lambdas below cannot read
    // composition locals.
    val context = LocalContext.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .appSectionBody(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppTag("LIVE", kind = TagKind.Accent, icon = Lucide.Radio)
            AppText(
                "Live now",
                style = AppTheme.Typography.subheadline.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight 1, so a lone button fills the row and two buttons split it
            // evenly.
            links.path?.let { path ->
                LabelButton(
                    title = "Watch on the web",
                    icon = Lucide.Globe,
                    modifier = Modifier.weight(1f),
                    onClick = { onWatch(path) },
                )
            }
            links.publicUrl?.let { url ->
                LabelButton(
                    title = "Share public link",
                    icon = Lucide.Share,
                    modifier = Modifier.weight(1f),
                    onClick = { shareLink(context, url) },
                )
            }
        }
    }
}

/**
 * Secondary button whose content description is its visible label.
 */
@Composable
private fun LabelButton(
    title: String,
    icon: ImageVector,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    AppButton(
        onClick = onClick,
        modifier = modifier.semantics(mergeDescendants = false) {
            contentDescription = title
        },
        variant = ButtonVariant.Secondary,
        fullWidth = true,
    ) {
        AppIcon(
            icon,
            contentDescription = null,
            font = buttonLabelStyle,
        )
        Spacer(Modifier.width(AppTheme.Spacing.xs))
        AppText(title, style = buttonLabelStyle)
    }
}

/** Opens the system share sheet for [url]; failures to start it are ignored. */
fun shareLink(context: Context, url: String) {
    // The intent carries only the URL as plain text, with no subject or title.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
    }
    // The chooser gets a null title. Any exception from startActivity, for example when no
    // activity can handle the intent, is swallowed silently.
    runCatching { context.startActivity(Intent.createChooser(send, null)) }
}

/** [SessionPositionRail] with a [LiveMark] beside it in one row. */
@Composable
fun RailWithLiveMark(
    state: LiveSessionState,
    metrics: LiveMetrics,
    modifier: Modifier = Modifier,
    onOpenLiveScreen: (String) -> Unit = {},
    /**
     * Keep an empty row with [modifier] even when there is neither a
     * rail nor a live mark to show.
     */
    keepsSlot: Boolean = false,
) {
    // The rail needs a positive PB and a current interval, and a null PB counts as 0. For example,
    // pb5kSeconds = 1200 with an interval gives true, while null or 0 gives false.
    val hasSessionRail = (state.pb5kSeconds ?: 0) > 0 &&
        state.currentInterval != null
    // With neither a rail nor a live mark, keepsSlot decides between an empty row that still
    // applies modifier, keeping its layout space, and composing nothing at all.
    if (!hasSessionRail && !state.isLive) {
        if (keepsSlot) {
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) { }
        }
        return
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The rail is composed whenever the row is, even if hasSessionRail is false. Its weight
        // gives it all width not taken by the mark.
        SessionPositionRail(
            state = state,
            metrics = metrics,
            modifier = Modifier.weight(1f),
        )
        // LiveMark returns early when not live, so in that case the row holds only the rail.
        LiveMark(
            isLive = state.isLive,
            links = state.liveLinks,
            onOpen = onOpenLiveScreen,
        )
    }
}
