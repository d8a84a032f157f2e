package app.zenmerex.android.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.zenmerex.android.domain.BenchmarkOutcome
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant

/**
 * The benchmark-offer sheet: a kicker and headline for the outcome, the 5 km time (badged when it
 * is an estimate), its provenance, the consequence of accepting it, a primary "Set as my 5 km
 * benchmark", and a quiet secondary dismissal.
 *
 * It owns no accept logic — it only surfaces the decision via callbacks.
 */
@Composable
fun BenchmarkOfferSheet(
    outcome: BenchmarkOutcome,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The accept action (`onAccept`) is the single primary action; the dismissal is a secondary
    // `AppButton`. Both buttons fill the sheet's content width, with Accept coming first.
    Column(
        modifier = modifier.fillMaxWidth().background(AppTheme.Palette.card).padding(AppTheme.Spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Kicker — caption uppercase, tracked, tertiary.
        AppText(
            text = BenchmarkOfferText.kicker(outcome).uppercase(),
            style = AppTheme.Typography.caption.copy(
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp,
            ),
            color = AppTheme.Palette.textTertiary,
        )
        // Headline — plain title-2 bold.
        AppText(
            text = BenchmarkOfferText.headline(outcome),
            modifier = Modifier.padding(top = AppTheme.Spacing.xs),
            style = AppTheme.Typography.title2.copy(fontWeight = FontWeight.Bold),
            color = AppTheme.Palette.textPrimary,
        )

        // The 5 km time, with an "ESTIMATE" badge aligned on its baseline when the outcome is an estimate.
        Row(
            modifier = Modifier.padding(top = AppTheme.Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            // Both children use alignByBaseline, so the smaller badge text sits on the time's
            // baseline. If either one dropped it, the Row would fall back to top alignment for
            // that child.
            AppText(
                text = LiveFormat.hms(outcome.fiveKSeconds.toDouble()),
                modifier = Modifier.alignByBaseline(),
                style = AppTheme.Typography.offerNumber,
                color = AppTheme.Palette.textPrimary,
            )
            // The badge appears only for estimates, and no space is reserved for it, so a measured
            // time stands alone in the Row.
            if (outcome.isEstimate) {
                // The tinted background is drawn before the padding, so the tint covers the padded
                // area around the label.
                AppText(
                    text = "ESTIMATE",
                    modifier = Modifier
                        .alignByBaseline()
                        .background(
                            AppTheme.Palette.bandOrange.copy(alpha = 0.14f),
                            RoundedCornerShape(AppTheme.Radius.sm),
                        )
                        .padding(horizontal = AppTheme.Spacing.xs, vertical = AppTheme.Spacing.micro),
                    style = AppTheme.Typography.caption.copy(
                        fontWeight = FontWeight.Bold,
                        letterSpacing = AppTheme.Control.dataTracking.sp,
                    ),
                    color = AppTheme.Palette.bandOrange,
                )
            }
        }

        // Provenance + consequence: where the number came from, and what accepting it changes.
        AppText(
            text = BenchmarkOfferText.provenance(outcome),
            modifier = Modifier.padding(top = AppTheme.Spacing.micro),
            style = AppTheme.Typography.subheadline,
            color = AppTheme.Palette.textSecondary,
        )
        // The provenance line has only micro top padding, which keeps it close to the number it
        // explains. This line gets sm padding to separate the consequence from them.
        AppText(
            text = BenchmarkOfferText.consequence(outcome),
            modifier = Modifier.padding(top = AppTheme.Spacing.sm),
            style = AppTheme.Typography.subheadline,
            color = AppTheme.Palette.textSecondary,
        )

        // Space between the consequence and the buttons group.
        Spacer(Modifier.height(AppTheme.Spacing.lg))

        // Accept comes first so it sits above the dismissal. Neither button closes anything
        // itself; both only invoke the callbacks they were given.
        AppButton(
            text = "Set as my 5 km benchmark",
            onClick = onAccept,
            variant = ButtonVariant.Primary,
            fullWidth = true,
        )
        // The dismissal label depends on the outcome. In the presenter it shares onDismiss with
        // the scrim tap and the back press, so every way out of the sheet has the same effect.
        AppButton(
            text = BenchmarkOfferText.dismissTitle(outcome),
            onClick = onDismiss,
            modifier = Modifier.padding(top = AppTheme.Spacing.xs),
            variant = ButtonVariant.Secondary,
            fullWidth = true,
        )
    }
}

/**
 * Standalone presenter for the live-screen benchmark offer.
 *
 * The [Dialog] uses `usePlatformDefaultWidth = false` and `decorFitsSystemWindows = false` so it
 * spans the whole window; the inner sheet surface is bottom-anchored and padded for the
 * navigation bars. A tap on the surrounding scrim dismisses, as does the dialog's default back
 * press / outside-click handling. The sheet content is a static column whose height follows its
 * copy, so the accept/dismiss actions stay in a bottom position.
 */
@Composable
fun BenchmarkOfferPresenter(
    outcome: BenchmarkOutcome,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back presses reach onDismiss through onDismissRequest. decorFitsSystemWindows = false lets
    // the dialog content draw behind the system bars, which is why the sheet pads itself for the
    // navigation bars below.
    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        // Full-window box with the sheet anchored to the bottom, so the surface reads as a bottom sheet.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    // Blocking scrim: swallows every tap across the full Dialog bounds (no ripple)
                    // and routes it to dismiss, so the screen underneath cannot receive taps while
                    // the sheet is shown.
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss,
                    ),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Inner sheet surface — clipped to only the top corners, with a solid card background.
            val sheetModifier = Modifier.clip(RoundedCornerShape(
                topStart = AppTheme.Radius.cardLarge,
                topEnd = AppTheme.Radius.cardLarge,
            ))
            // Inner tap target swallows touches on the sheet body so they don't bubble to the
            // outer dismiss clickable; only the scrim region dismisses.
            val sheetInteractionSource = remember { MutableInteractionSource() }
            // Modifier order matters here: clip comes first so the tap area and card background
            // follow the rounded top corners. The no-op clickable claims taps on the sheet body so
            // the scrim's dismiss clickable never sees them, while the buttons inside still handle
            // their own clicks. The background is applied before the navigation-bar inset padding,
            // so the card colour extends behind the navigation bar and the sheet's content sits
            // above it.
            BenchmarkOfferSheet(
                outcome = outcome,
                onAccept = onAccept,
                onDismiss = onDismiss,
                modifier =
                    sheetModifier.clickable(
                        interactionSource = sheetInteractionSource,
                        indication = null,
                        onClick = { /* swallow clicks on the sheet body so they don't hit the scrim's dismiss */ },
                    ).background(AppTheme.Palette.card).windowInsetsPadding(WindowInsets.navigationBars),
            )
        }
    }
}
