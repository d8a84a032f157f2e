package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight

/** The plain read-only notice row. [tinted] is the trouble variant: warning wash, same plain (borderless) shape. Rows that lead somewhere ([leadsSomewhere] or an [action]) get a minimum tap height and a trailing chevron; with an [action] the whole row becomes a plain-button tap target. */
@Composable
internal fun ListNoticeRow(
    title: String,
    message: String,
    tinted: Boolean = false,
    leadsSomewhere: Boolean = false,
    action: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Tinted fill uses a warning wash instead of the card colour.
    val ground = if (tinted) AppTheme.Palette.warning.copy(alpha = AppTheme.Control.noticeWash) else AppTheme.Palette.card
    // leadsSomewhere alone adds the chevron and tap height but no click handler.
    val tappable = leadsSomewhere || action != null
    // Order matters: the press dim wraps the fill and content, and the tap area includes the
    // padding, since both come before padding.
    Row(
        modifier
            .fillMaxWidth()
            .plainButton(action = action, title = title)
            .background(ground)
            .then(if (tappable) Modifier.heightIn(min = AppTheme.ControlHeight.tap) else Modifier)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight takes all width left after the chevron, so long text wraps instead of pushing the
        // chevron off the trailing edge.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        ) {
            AppText(
                title,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
            AppText(
                message,
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
        if (tappable) NavigationChevron(font = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold))
    }
}

/** Bare press feedback with no indication: the row dims while pressed. The click label names the whole row as one door for screen readers. No-ops with no [action]. */
@Composable
private fun Modifier.plainButton(action: (() -> Unit)?, title: String): Modifier =
    if (action == null) {
        this
    } else {
        // Remembered only in the non-null branch, so switching action between null and non-null
        // drops this source and any press in progress.
        val interaction = remember { MutableInteractionSource() }
        // With indication = null, this alpha change is the only visible press feedback.
        val pressed by interaction.collectIsPressedAsState()
        then(
            Modifier.clickable(
                interactionSource = interaction,
                indication = null,
                onClickLabel = "open $title",
                role = Role.Button,
                onClick = action,
            ).graphicsLayer { alpha = if (pressed) AppTheme.Control.pressedOpacity else 1f },
        )
    }
