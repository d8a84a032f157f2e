/*
 * Builds a stateless Compose screen for a PM5 test walk: it reads fields of PM5TestWalkState and
 * forwards every tap to a PM5TestWalkActions callback. Until the walk has started, or when the
 * case list is empty, it shows a tappable list of cases to start from. Once started, it shows the
 * current case, the walk controls, the live broadcast status and a tail of the log. Drive controls
 * are disabled while the erg is programming or disconnected, and the public WarningLine and
 * GlyphButton helpers are shared building blocks.
 */
package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import app.zenmerex.android.domain.PM5TestWalkCases
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.LogTailView
import app.zenmerex.android.ui.shared.appCard
import app.zenmerex.android.ui.shared.appPress

import com.composables.icons.lucide.BluetoothOff
import com.composables.icons.lucide.Camera
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.CirclePlay
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pause
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.Share
import com.composables.icons.lucide.SkipForward
import com.composables.icons.lucide.Square

/**
 * GlyphButton checks membership here to set filledGlyph, so only these three icons are flagged as
 * filled and every other glyph is passed as outline; the check relies on ImageVector equality
 * against the Lucide instances.
 */
private val FILLED_GLYPHS: Set<ImageVector> = setOf(Lucide.Play, Lucide.Pause, Lucide.Square)

/**
 * PM5 debug walk-through: steps the unified programming path through every PM5 case
 * (`PM5TestWalkCases`) with per-case expectations. Step between cases with Prev/Next.
 *
 * Captures: portrait + landscape screens are taken during each case and exported along with the walk log.
 */
@Composable
fun PM5TestWalkView(state: PM5TestWalkState, actions: PM5TestWalkActions, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(
            horizontal = AppTheme.Spacing.md,
            vertical = AppTheme.Spacing.sm,
        ),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(
            "Walks every programming case through the unified path, resetting between each. " +
                "Watch the erg; the app auto-captures portrait + landscape screens ~5 s into each " +
                "case. Export sends the log + screens.",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )

        // The isEmpty check keeps CurrentCaseCard from indexing an empty list, because
        // state.cases[state.index] would throw; once started with cases present, index must stay
        // within 0 until cases.size.
        if (!state.started || state.cases.isEmpty()) {
            IntroCard(state, actions)
        } else {
            CurrentCaseCard(state)
            WalkControls(state, actions)
            StatusCard(state)
            // Shows the last 12 lines of state.logLines under the status card.
            LogTailView(state.logLines, 12)
        }
    }
}

@Composable
private fun IntroCard(state: PM5TestWalkState, actions: PM5TestWalkActions) {
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(
            "Tap a step to start the walk there — handy for re-testing one case without re-rowing the earlier ones.",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )

        state.cases.forEachIndexed { i, c ->
            val onClick = remember(actions, i) { { actions.start(i) } }
            Row(
                modifier = Modifier.fillMaxWidth()
                    .appPress(
                        press = AppPress.Row,
                        enabled = state.isConnected,
                        onClick = onClick,
                    ),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tabular figures and a minimum width of Spacing.lg, right-aligned, keep the
                // numbers lined up, so "9." and "10." end at the same edge.
                AppText(
                    "${i + 1}.",
                    modifier = Modifier.widthIn(min = AppTheme.Spacing.lg),
                    style = AppTheme.Typography.callout.copy(
                        fontFeatureSettings = "tnum",
                    ),
                    color = AppTheme.Palette.textSecondary,
                    textAlign = TextAlign.End,
                )
                // Name and expected text both take weight 1f, so they split the width left after
                // the number and icon equally.
                AppText(text = c.name, modifier = Modifier.weight(1f), style = AppTheme.Typography.callout)
                AppText(
                    text = c.expected,
                    modifier = Modifier.weight(1f),
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.labelTertiary,
                )
                AppIcon(
                    vector = Lucide.CirclePlay,
                    contentDescription = null,
                    font = AppTheme.Typography.callout,
                )
            }
        }

        // The warning is shown only when disconnected, matching the rows and the start button,
        // which are disabled in the same case.
        if (!state.isConnected) {
            WarningLine("PM5 not connected — connect it on the main screen first.")
        }
        // Same as tapping the first row: start(0).
        GlyphButton(
            title = "Start from beginning",
            glyph = Lucide.Play,
            modifier = Modifier.padding(top = AppTheme.Spacing.xs),
            enabled = state.isConnected,
            onClick = remember(actions) { { actions.start(0) } },
        )
    }
}

@Composable
private fun CurrentCaseCard(state: PM5TestWalkState) {
    // Only called from the started branch, where cases is non-empty; index must still be in range
    // or this lookup throws.
    val c: PM5TestWalkCases.Case = state.cases[state.index]
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // Shown one-based: index 0 with 7 cases reads "Case 1 / 7".
        AppText(
            "Case ${state.index + 1} / ${state.cases.size}",
            style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
            color = AppTheme.Palette.textSecondary,
        )
        AppText(
            c.name,
            style = AppTheme.Typography.title3.copy(fontWeight = FontWeight.SemiBold),
        )
        AppText(
            "expect: ${c.expected}",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.labelTertiary,
        )
    }
}

@Composable
private fun WalkControls(state: PM5TestWalkState, actions: PM5TestWalkActions) {
    // One flag gates Prev, Next, Pause/Resume and Skip: each is disabled while programming is in
    // progress or the PM5 is disconnected.
    val canDrive = !state.isProgramming && state.isConnected
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            // Prev is disabled on the first case; Next is disabled on the last, so with 5 cases
            // and index 4 the test 4 < 4 fails.
            GlyphButton(
                title = "Prev",
                glyph = Lucide.ChevronLeft,
                modifier = Modifier.weight(1f),
                enabled = state.index > 0 && canDrive,
                onClick = actions::previous,
            )
            GlyphButton(
                title = "Next case",
                glyph = Lucide.ChevronRight,
                modifier = Modifier.weight(1f),
                enabled = state.index < state.cases.size - 1 && canDrive,
                onClick = actions::next,
            )
        }
        // Unlike IntroCard, this warning uses the small caption2 style.
        if (!state.isConnected) {
            WarningLine(
                "PM5 disconnected — reconnect on the main screen. The walk can't program until then " +
                    "(this is a BLE drop, not an app bug).",
                small = true,
            )
        }
        // Label and glyph follow isPaused, so a paused walk shows "Resume" with Play; both Play
        // and Pause are in FILLED_GLYPHS, so the icon stays filled either way.
        GlyphButton(
            title = if (state.isPaused) "Resume" else "Pause",
            glyph = if (state.isPaused) Lucide.Play else Lucide.Pause,
            enabled = canDrive,
            onClick = actions::pauseOrResume,
        )
        GlyphButton(
            title = "Skip step (advance interval)",
            glyph = Lucide.SkipForward,
            enabled = canDrive,
            onClick = actions::skipStep,
        )
        // Shown alongside the disabled controls so the user can see why they are inert while
        // isProgramming is true.
        if (state.isProgramming) {
            AppText(
                "Programming the erg — wait for it to arm before advancing.",
                style = AppTheme.Typography.caption2,
                color = AppTheme.Palette.warning,
            )
        }
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            // Capture and Export leave enabled at its default of true, so they respond whether or
            // not the PM5 is connected or programming; the Export title shows the current
            // capturedCount, such as "Export (4)".
            GlyphButton(
                title = "Capture now",
                glyph = Lucide.Camera,
                modifier = Modifier.weight(1f),
                onClick = actions::captureNow,
            )
            GlyphButton(
                title = "Export (${state.capturedCount})",
                glyph = Lucide.Share,
                modifier = Modifier.weight(1f),
                onClick = actions::export,
            )
        }
        // End walk is also always enabled and uses the Danger variant, unlike the Secondary glyph
        // buttons.
        AppButton(
            "End walk",
            actions::endWalk,
            variant = ButtonVariant.Danger,
            fullWidth = true,
        )

        // The note line is shown only when lastCaptureNote is non-empty, so an empty string hides
        // it entirely.
        if (state.lastCaptureNote.isNotEmpty()) {
            AppText(
                state.lastCaptureNote,
                style = AppTheme.Typography.caption2,
                color = AppTheme.Palette.labelTertiary,
            )
        }
    }
}

@Composable
private fun StatusCard(state: PM5TestWalkState) {
    // broadcast can be null, for example before any data arrives; the lines below then print 255
    // for the three type and state fields and 0 for distance and elapsed, instead of failing.
    val b = state.broadcast
    // One monospace copy of caption is shared by both value lines so the key=value text lines up.
    val mono = AppTheme.Typography.caption.copy(fontFamily = FontFamily.Monospace)
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,) {
            AppText(
                "PM5 broadcast",
                style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.textSecondary,
            )
            // The weighted Spacer pushes the connection badge to the right edge of the row.
            Spacer(Modifier.weight(1f))
            // The text and colour both follow isConnected: success colour for "● connected",
            // warning colour for "● DISCONNECTED".
            AppText(
                text = if (state.isConnected) "● connected" else "● DISCONNECTED",
                style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
                color = if (state.isConnected) AppTheme.Palette.success else AppTheme.Palette.warning,
            )
        }
        AppText(
            text = "workoutType=${b?.workoutType ?: 255}  state=${b?.workoutState ?: 255}  " +
                "rowing=${b?.rowingState ?: 255}",
            style = mono,
        )
        AppText(
            text = "dist=${b?.distanceMeters ?: 0} m  elapsed=${b?.elapsedSeconds ?: 0} s",
            style = mono,
            color = AppTheme.Palette.textSecondary,
        )
    }
}

@Composable
fun WarningLine(
    text: String,
    glyph: ImageVector = Lucide.BluetoothOff,
    small: Boolean = false,
) {
    // small selects caption2 over caption, and the same style sizes both the icon and the text so
    // they stay in proportion.
    val style = if (small) AppTheme.Typography.caption2 else AppTheme.Typography.caption
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        // contentDescription is null because the text beside the icon carries the message; the
        // Bluetooth-off glyph is only the default and can be replaced.
        AppIcon(glyph, contentDescription = null, font = style, tint = AppTheme.Palette.warning)
        AppText(text, style = style, color = AppTheme.Palette.warning)
    }
}

@Composable
fun GlyphButton(
    title: String,
    glyph: ImageVector,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Every GlyphButton uses the Secondary variant; filledGlyph is true only for glyphs found in
    // FILLED_GLYPHS.
    LabelledButton(
        title = title,
        glyph = glyph,
        variant = ButtonVariant.Secondary,
        modifier = modifier,
        enabled = enabled,
        filledGlyph = FILLED_GLYPHS.contains(glyph),
        onClick = onClick,
    )
}
