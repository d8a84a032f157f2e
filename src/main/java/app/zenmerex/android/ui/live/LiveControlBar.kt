/*
 * Builds the live session's control cluster from a LiveSessionState. LiveControlBar places an
 * optional Next button above one row, and SessionPrimaryControls picks the row's last control from
 * the state's flags. Every control only forwards a tap to a caller-supplied lambda, so the state
 * is read here and never changed. Width in the row is shared between fixed-width SideSlot boxes
 * and weight(1f) children, which split whatever the slots leave. Glyph and LabelContent tint from
 * LocalInk, so their color comes from wherever they are composed.
 */
package app.zenmerex.android.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.LocalInk

import com.composables.icons.lucide.CircleChevronRight
import com.composables.icons.lucide.Ellipsis
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pause
import com.composables.icons.lucide.PersonStanding
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.Square

/**
 * Floor passed to AppText as minScale for the one-line hint text in ControlHintTile.
 */
private const val HINT_MIN_SCALE = 0.5f
private const val LABEL_MIN_SCALE = 0.5f
/**
 * Gap between the icon and the label inside LabelContent.
 */
private val LABEL_GAP = AppTheme.Spacing.xs

/**
 * The Live Session control cluster: an optional "Next" button above a row of
 * Options, Stop and the primary control (pull hint / pause / resume).
 */
@Composable
fun LiveControlBar(
    state: LiveSessionState,
    onNext: () -> Unit,
    onOptions: () -> Unit,
    onStop: () -> Unit,
    onPauseResume: () -> Unit,
    onSkipPhase: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The optional Next button sits above the Options/Stop/primary row, with xs spacing between
    // them.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        // "Next" only for an interval that waits for an explicit step, while live.
        if (state.currentIntervalNeedsNext && !state.isPaused && !state.isAwaitingFirstStroke) {
            AppButton(
                onClick = onNext,
                variant = ButtonVariant.Primary,
                size = ButtonSize.Big,
                enabled = true,
            ) {
                LabelContent(
                    icon = Lucide.CircleChevronRight,
                    text = "Next",
                    style = AppTheme.Typography.headline,
                )
            }
        }
        // Side slots have a fixed width and weighted children divide the rest evenly. For example,
        // when live and not awaiting a stroke, Options and Pause sit in slots and Stop takes all
        // of the remaining width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SideSlot {
                // This button shows only an icon, and Glyph sets no contentDescription, so the
                // semantics modifier supplies the spoken name.
                AppButton(
                    onClick = onOptions,
                    modifier = Modifier.semantics { contentDescription = "Session options" },
                    variant = ButtonVariant.Secondary,
                    enabled = true,
                    height = AppTheme.LiveControls.stopHeight,
                ) {
                    Glyph(Lucide.Ellipsis, filled = false)
                }
            }
            // Stop's form depends only on isPaused. The primary control's branch is chosen
            // separately in SessionPrimaryControls, so both must be read together to know the
            // final layout.
            if (state.isPaused) {
                // Paused: Stop shrinks into a side slot, the primary control takes the width.
                SideSlot {
                    AppButton(
                        onClick = onStop,
                        modifier = Modifier.semantics { contentDescription = "Stop session" },
                        variant = ButtonVariant.Danger,
                        enabled = true,
                        height = AppTheme.LiveControls.stopHeight,
                    ) {
                        Glyph(Lucide.Square, filled = true)
                    }
                }
            } else {
                // Live: Stop fills the width the side slots leave free.
                AppButton(
                    onClick = onStop,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { contentDescription = "Stop session" },
                    variant = ButtonVariant.Danger,
                    enabled = true,
                    height = AppTheme.LiveControls.stopHeight,
                ) {
                    LabelContent(
                        icon = Lucide.Square,
                        text = "Stop",
                        style = AppTheme.Typography.headline,
                    )
                }
            }
            // Composed in RowScope so that its weighted children share the row's free width with a
            // weighted Stop.
            SessionPrimaryControls(
                state = state,
                onPauseResume = onPauseResume,
                onSkipPhase = onSkipPhase,
            )
        }
    }
}

/** The primary control: pull hint, resume, or pause, depending on the session state. */
@Composable
private fun RowScope.SessionPrimaryControls(
    state: LiveSessionState,
    onPauseResume: () -> Unit,
    onSkipPhase: () -> Unit,
) {
    // Branch order matters. Awaiting the first stroke wins over any pause flag, and
    // pausedMidWorkout is tested before isPaused, so a state with both shows the hint tile and
    // skip button, not the plain Resume button.
    when {
        state.isAwaitingFirstStroke -> ControlHintTile(
            icon = Lucide.PersonStanding,
            text = "Pull to begin",
            wash = AppTheme.Palette.textPrimary.copy(alpha = AppTheme.Control.hintWash),
        )
        // Two weighted children: the tile and the button split the free width evenly, and both use
        // LiveControls.icon as their height so they line up.
        state.pausedMidWorkout -> {
            ControlHintTile(
                icon = Lucide.PersonStanding,
                text = "Pull to resume",
                wash = AppTheme.Palette.success
                    .copy(alpha = AppTheme.Control.resumeHintWash),
            )
            // This button is labeled Resume but calls onSkipPhase, not onPauseResume.
            AppButton(
                onClick = onSkipPhase,
                modifier = Modifier.weight(1f),
                variant = ButtonVariant.Primary,
                enabled = true,
                height = AppTheme.LiveControls.icon,
            ) {
                LabelContent(
                    icon = Lucide.Play,
                    text = "Resume",
                    style = AppTheme.Typography.headline,
                )
            }
        }
        // Paused without the other flags: Stop is in a side slot here, so Resume takes all of the
        // width left after the two slots.
        state.isPaused -> AppButton(
            onClick = onPauseResume,
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = "Resume" },
            variant = ButtonVariant.Primary,
            enabled = true,
            height = AppTheme.LiveControls.stopHeight,
        ) {
            LabelContent(
                icon = Lucide.Play,
                text = "Resume",
                style = AppTheme.Typography.headline,
            )
        }
        else -> SideSlot {
            // Live: Pause is icon-only in a side slot, while the weighted Stop button takes the
            // remaining width.
            AppButton(
                onClick = onPauseResume,
                modifier = Modifier.semantics { contentDescription = "Pause" },
                variant = ButtonVariant.Secondary,
                enabled = true,
                height = AppTheme.LiveControls.stopHeight,
            ) {
                Glyph(Lucide.Pause, filled = true)
            }
        }
    }
}

// MARK: - Helpers

/** A washed, rounded tile showing an icon and a one-line hint. */
@Composable
private fun RowScope.ControlHintTile(
    icon: ImageVector,
    text: String,
    wash: Color,
) {
    // The icon and the text share one semibold style, so the glyph is sized from the same font as
    // the hint.
    val style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold)
    // clip comes before background so the wash is painted inside the rounded shape. In the other
    // order the wash would fill the square bounds.
    Row(
        modifier = Modifier
            .weight(1f)
            .height(AppTheme.LiveControls.icon)
            .clip(AppTheme.Shape.continuous(AppTheme.Radius.lg))
            .background(wash)
            // Hide the glyph/text children and announce the hint text instead.
            .clearAndSetSemantics { contentDescription = text },
        horizontalArrangement = Arrangement.spacedBy(
            AppTheme.Spacing.microPlus,
            Alignment.CenterHorizontally,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null contentDescription and the row's cleared semantics mean the icon is never
        // announced on its own.
        AppIcon(
            icon,
            contentDescription = null,
            tint = AppTheme.Palette.textSecondary,
            font = style,
        )
        // maxLines 1 with softWrap false keeps the hint on a single line, and HINT_MIN_SCALE is
        // the floor AppText receives for fitting it.
        AppText(
            text = text,
            style = style,
            color = AppTheme.Palette.textSecondary,
            maxLines = 1,
            softWrap = false,
            minScale = HINT_MIN_SCALE,
        )
    }
}

/** A glyph in the button's ink. */
@Composable
internal fun Glyph(icon: ImageVector, filled: Boolean) {
    // The tint is read from LocalInk where the glyph is composed, so it follows the nearest
    // provided ink rather than a fixed color.
    AppIcon(
        icon,
        contentDescription = null,
        tint = LocalInk.current,
        font = AppTheme.Typography.headline,
        filled = filled
    )
}

/** A filled icon beside a one-line label, both in the button's ink. */
@Composable
internal fun RowScope.LabelContent(icon: ImageVector, text: String, style: TextStyle) {
    // Read once and used for both the icon and the text, so the two always share one color.
    val ink = LocalInk.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(LABEL_GAP),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is always filled here, unlike Glyph, where the caller chooses.
        AppIcon(icon, contentDescription = null, tint = ink, font = style, filled = true)
        AppText(
            text = text,
            style = style,
            color = ink,
            maxLines = 1,
            softWrap = false,
            minScale = LABEL_MIN_SCALE,
        )
    }
}

/** A fixed-width slot that centers its control. */
@Composable
private fun SideSlot(content: @Composable () -> Unit) {
    // Fixed width and no weight, so weighted siblings in the row get only the width these slots
    // leave free.
    Box(
        modifier = Modifier.width(AppTheme.LiveControls.sideWidth),
        contentAlignment = Alignment.Center,
    ) { content() }
}
