package app.zenmerex.android.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ButtonVariant

/**
 * The erg picker: a "Which erg?" heading, one secondary button per [ErgType], and a ghost cancel,
 * rendered through the shared [AppTheme] tokens and the shared [AppButton] secondary/ghost variants.
 * Selection is a stateless `onPick` callback — the screen that presents the sheet owns any
 * chosen/pending state.
 *
 * [title] is interpolated into the subhead so the copy says which activity is starting. Wording is
 * owned by [ErgChoiceText]: the subhead names that leaderboards are per erg so the choice is never
 * mistaken for a connection to the machine.
 */
@Composable
fun ErgChoiceSheet(
    title: String,
    onPick: (ErgType) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .fillMaxWidth()
            .background(AppTheme.Palette.card)
            .padding(AppTheme.Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        AppText(
            ErgChoiceText.TITLE,
            style = AppTheme.Typography.title2.copy(fontWeight = FontWeight.Bold),
            color = AppTheme.Palette.textPrimary,
        )
        AppText(
            ErgChoiceText.message(title),
            style = AppTheme.Typography.subheadline,
            color = AppTheme.Palette.textSecondary,
        )

        // This makes one button per entry, in declaration order, so a new ErgType appears here
        // without edits.
        ErgType.entries.forEach { erg ->
            AppButton(erg.label, onClick = { onPick(erg) }, variant = ButtonVariant.Secondary)
        }

        AppButton(
            ErgChoiceText.CANCEL,
            onClick = onCancel,
            modifier = Modifier.padding(top = AppTheme.Spacing.micro),
            variant = ButtonVariant.Ghost,
        )
    }
}

/**
 * Presents [ErgChoiceSheet] over the current content in a [Dialog], dismissing via back, the ghost
 * cancel, OR a tap outside the sheet — so tapping out is a safe "not now" that never starts a
 * workout and never silently picks a default.
 *
 * Full-bleed: decorFitsSystemWindows = false lets the tap-out layer fill the whole screen, and only
 * the sheet is inset clear of the bottom navigation bar.
 */
@Composable
fun ErgChoicePresenter(
    title: String,
    onPick: (ErgType) -> Unit,
    onCancel: () -> Unit,
) {
    // Back press and outside taps both go to onCancel. Without usePlatformDefaultWidth = false the
    // dialog keeps the platform width, and the sheet could not span the screen.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // A null indication means a tap on the empty area shows no ripple. BottomCenter pins the
        // sheet to the bottom edge.
        Box(
            Modifier
                .fillMaxSize()
                // Tap-out layer — the sheet's own clickable below consumes its taps first.
                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onCancel),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The no-op clickable consumes taps inside the sheet, so they never reach the tap-out
            // layer and cancel. Clip comes first so the touch area and the background follow the
            // rounded top corners. The inset padding comes after the background, so the card
            // colour runs under the navigation bar while the buttons stay above it.
            ErgChoiceSheet(
                title, onPick = onPick, onCancel = onCancel,
                modifier = Modifier
                    .clip(RoundedCornerShape(topStart = AppTheme.Radius.cardLarge, topEnd = AppTheme.Radius.cardLarge))
                    .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = {})
                    .background(AppTheme.Palette.card)
                    .windowInsetsPadding(WindowInsets.navigationBars),
            )
        }
    }
}
