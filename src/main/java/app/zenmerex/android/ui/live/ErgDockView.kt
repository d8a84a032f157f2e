package app.zenmerex.android.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import app.zenmerex.android.ble.PM5ConnectionState
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTheme.ControlHeight
import app.zenmerex.android.ui.shared.AppTheme.Dock
import app.zenmerex.android.ui.shared.AppTheme.Elevation
import app.zenmerex.android.ui.shared.AppTheme.Palette
import app.zenmerex.android.ui.shared.AppTheme.Radius
import app.zenmerex.android.ui.shared.AppTheme.Spacing
import app.zenmerex.android.ui.shared.AppTheme.TypeScale
import app.zenmerex.android.ui.shared.AppTheme.Typography
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.LocalIsDark
import app.zenmerex.android.ui.shared.iosShadow
import app.zenmerex.android.ui.shared.needsStackedLayout

import com.composables.icons.lucide.Heart
import com.composables.icons.lucide.Lucide

import kotlin.math.min

private const val HALO_ALPHA = 0.22f

/** Maps the connection and session state to what the dock shows. */
fun dockState(
    connection: PM5ConnectionState,
    isSessionActive: Boolean = false,
    isShowingSession: Boolean = false,
    isPaused: Boolean = false,
    activeTemplateTitle: String? = null,
    sessionElapsedSeconds: Double = 0.0,
    isErgDroppedMidSession: Boolean = false,
    connectedErgLabel: String? = null,
): DockState {
    // This check runs first, so a session rowing off-screen wins over a dropped erg or a streaming
    // connection. A paused session becomes LeftBehind, which turns the dot and background into the
    // warning colours.
    if (isSessionActive && !isShowingSession) {
        val what = activeTemplateTitle ?: "Free row"
        val how = LiveFormat.hms(sessionElapsedSeconds) + " in"
        return if (isPaused) DockState.LeftBehind(what, "$how \u00b7 paused") else DockState.Rowing(what, how)
    }
    // This comes before the Streaming check, so a drop flagged mid-session is reported even if the
    // connection already reads as streaming. In that case actionableReason gives null.
    if (isErgDroppedMidSession) {
        return DockState.DisconnectedInSession(actionableReason(connection))
    }
    if (connection is PM5ConnectionState.Streaming) {
        // With a label this reads, for example, "PM5 ready · <label>". Without one it is just "PM5
        // ready".
        return DockState.Connected(connectedErgLabel?.let { "PM5 ready \u00b7 $it" } ?: "PM5 ready")
    }
    return DockState.NotConnected
}

/** What the user can do about a dropped erg, or null when there's nothing to tell them. */
private fun actionableReason(connection: PM5ConnectionState): String? = when (connection) {
    PM5ConnectionState.PoweredOff -> "Turn Bluetooth on"
    PM5ConnectionState.Unauthorized -> "Allow Bluetooth in Settings"
    PM5ConnectionState.Scanning -> "Scanning\u2026"
    is PM5ConnectionState.Connecting -> "Connecting to ${connection.name}\u2026"
    is PM5ConnectionState.Connected, PM5ConnectionState.Discovering -> "Connecting\u2026"
    is PM5ConnectionState.Disconnected, is PM5ConnectionState.Streaming -> null
}

/**
 * The PM5 status dock.
 *
 * Two visual roles, picked by [floats]:
 *  - `false` (default) — a full-width strip on the dock background, with a hairline along its top.
 *  - `true` — a raised, bordered slab on the opaque raised surface.
 *
 * When a [lentAction] is given and the state has no action of its own (or yields to it), the dock
 * shows that action's title and tapping runs [onLentAction] instead of the state's own action.
 */
@Composable
fun ErgDockView(
    state: DockState,
    onPair: () -> Unit,
    modifier: Modifier = Modifier,
    onRaiseSession: () -> Unit = {},
    hrIndicator: String? = null,
    lentAction: DockAction? = null,
    onLentAction: () -> Unit = {},
    floats: Boolean = false,
) {
    // A null title means the dock gets no clickable and no semantic click action, so it is not
    // announced as a button.
    val actionTitle = dockActionTitle(state, lentAction)
    val ink = if (floats) Palette.textPrimary else Palette.dockText
    val sub = if (floats) Palette.textSecondary else Palette.dockSubtext
    // On the floating slab this tints the border with the warning dot colour. The strip shows the
    // same alert through dockBackground instead.
    val alert = state is DockState.DisconnectedInSession || state is DockState.LeftBehind

    // This uses the same condition as dockActionTitle, so the label shown and the callback run
    // must change together. If neither a lent action nor a state action exists, tapping does
    // nothing.
    val activate: () -> Unit = {
        if (lentAction != null && (state.action == null || state.yieldsToLentAction)) {
            onLentAction()
        } else if (state.action != null) {
            if (state.raisesSession) onRaiseSession() else onPair()
        }
    }

    // The font scale is capped so the dock's copy can't outgrow the bar.
    CompositionLocalProvider(LocalDensity provides cappedDensity()) {
    val slab = RoundedCornerShape(Radius.lg)
    val surface =
        if (floats) Modifier
            // In light mode the slab casts a shadow; in dark mode it relies on its border. The opaque
            // raised fill keeps it readable over whatever sits behind it.
            .then(if (LocalIsDark.current) Modifier else Modifier.iosShadow(Palette.ink.copy(alpha = Elevation.surfaceOpacity), Elevation.surfaceRadius, Elevation.surfaceY, slab))
            .clip(slab)
            .background(Palette.surfaceRaisedOpaque, slab)
            .border(Spacing.hairline, if (alert) dotColour(state).copy(alpha = 0.45f) else Palette.cardBorder, slab)
        else Modifier.fillMaxWidth().background(dockBackground(state))
    // The dock's whole body is one activation surface, and only when there is an action to run.
    val rowModifier = modifier.then(surface)
        .then(if (actionTitle != null) Modifier.clickable(interactionSource = null, indication = null, role = Role.Button, onClick = activate) else Modifier)
    Box(
        modifier = rowModifier.semantics(mergeDescendants = true) {
            // This sets only the spoken label. The tap itself is handled by the clickable in
            // rowModifier, and the lowercase label reads more naturally than the uppercased
            // visible text.
            if (actionTitle != null) onClick(label = actionTitle.lowercase(), action = null)
        },
    ) {
        AdaptiveStack(
            Spacing.sm,
            modifier = Modifier
                .then(if (!floats) Modifier.fillMaxWidth() else Modifier)
                .defaultMinSize(minHeight = Dock.height)
                .padding(horizontal = Spacing.md, vertical = Spacing.xs),
        ) {
            StatusDot(dotColour(state))
            // The floating slab keeps the sentence on one row unless the layout has to stack.
            val inlineRow = if (floats) !LocalDensity.current.needsStackedLayout else false
            if (inlineRow) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DockSentence(state, ink, subInk = sub)
                    if (hrIndicator != null) HeartRate(hrIndicator)
                }
                if (actionTitle != null) Spacer(Modifier.width(0.dp))
            } else if (LocalDensity.current.needsStackedLayout) {
                DockSentence(state, ink, subInk = sub)
                if (hrIndicator != null) HeartRate(hrIndicator)
            } else {
                // The sentence takes the remaining width without forcing it, leaving room for the action.
                Row(
                    modifier = Modifier.flexible(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // fill = false lets the sentence shrink and wrap to its two lines instead of
                    // pushing the heart rate or the action out of the row.
                    DockSentence(state, ink, Modifier.weight(1f, fill = false), sub)
                    if (hrIndicator != null) HeartRate(hrIndicator)
                }
            }
            if (actionTitle != null) {
                Box(
                    modifier = Modifier.defaultMinSize(minHeight = ControlHeight.tap),
                    contentAlignment = Alignment.Center,
                ) { AppText(actionTitle.uppercase(), style = Typography.caption.copy(fontWeight = FontWeight.Bold), color = ink, maxLines = 1) }
            }
        }
        // The hairline is the Box's last child, so it is drawn over the top edge of the strip's
        // content.
        if (!floats) {
            HairlineDivider(modifier = Modifier.align(Alignment.TopCenter), color = Palette.separator)
        }
    }
    }
}

/** The label of the dock's action: the lent action's title when the state has no action of its own
 *  or yields to it, otherwise the state's own action. */
fun dockActionTitle(state: DockState, lentAction: DockAction?): String? =
    if (lentAction != null && (state.action == null || state.yieldsToLentAction)) lentAction.title else state.action

/** The state dot, ringed by a faint halo of its own colour that extends past the dot's bounds. */
@Composable
private fun StatusDot(colour: Color) {
    // The halo is drawn as a thick ring, not a filled disc. For example, with a dot of 8 and a
    // halo of 4, the scale is 2*4/8+1 = 2, the ring's box is (8+4)*2 = 24 and its stroke is 4*2 =
    // 8, so the ring's inner edge lands on the dot's edge.
    val scale = 2 * Dock.dotHalo / Dock.dot + 1f
    val halo = (Dock.dot + Dock.dotHalo) * scale
    // The outer box keeps the dot's own size in layout. requiredSize lets the larger halo overflow
    // it without pushing neighbours apart.
    Box(Modifier.size(Dock.dot), contentAlignment = Alignment.Center) {
        Box(Modifier.requiredSize(halo).border(Dock.dotHalo * scale, colour.copy(alpha = HALO_ALPHA), CircleShape))
        Box(Modifier.size(Dock.dot).background(colour, CircleShape))
    }
}

@Composable
private fun DockSentence(state: DockState, ink: Color, modifier: Modifier = Modifier, subInk: Color = Palette.dockSubtext) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(Spacing.hairline)) {
        AppText(state.title, style = Typography.subheadline.copy(fontWeight = FontWeight.Bold), color = ink, maxLines = 2)
        state.subtitle?.let { AppText(it, style = Typography.caption, color = subInk, maxLines = 2) }
    }
}

@Composable
private fun HeartRate(bpm: String) {
    // The heart glyph and the digits read as one stop labelled "Heart rate <bpm>".
    Row(
        modifier = Modifier.clearAndSetSemantics { contentDescription = "Heart rate $bpm" },
        horizontalArrangement = Arrangement.spacedBy(Spacing.micro),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(Lucide.Heart, contentDescription = null, tint = Palette.heart, font = Typography.caption2, filled = true)
        AppText(bpm, style = Typography.caption.copy(fontWeight = FontWeight.SemiBold), color = Palette.dockText, maxLines = 1)
    }
}

/** The state-dot colour: `live` when connected or rowing, `warning` for recovery cues,
 *  `dockSubtext` for not-connected. */
@Composable
private fun dotColour(state: DockState): Color = when (state) {
    is DockState.Connected, is DockState.Rowing -> Palette.live
    is DockState.LeftBehind, is DockState.DisconnectedInSession -> Palette.warning
    DockState.NotConnected -> Palette.dockSubtext
}

/** The strip's background: the alert ground on the two recovery cues, the plain dock ground otherwise. */
@Composable
private fun dockBackground(state: DockState): Color = when (state) {
    is DockState.LeftBehind, is DockState.DisconnectedInSession -> Palette.dockAlertBackground
    is DockState.Connected, DockState.NotConnected, is DockState.Rowing -> Palette.dockBackground
}

/** The current density with its font scale capped at the first accessibility size. */
@Composable
private fun cappedDensity(): Density {
    val density = LocalDensity.current
    // Only fontScale is capped and density is kept, so dp sizes are unchanged and only sp text
    // stops growing. A system scale above TypeScale.accessibility1 is clamped to it, and smaller
    // scales pass through.
    return Density(density.density, min(density.fontScale, TypeScale.accessibility1))
}
