/*
 * Builds the options menu shown over a live rowing session with Compose. Helpers turn erg and
 * heart-rate connection state into `DeviceLine` values (row text, chip text, live flag) and turn
 * the session into a rep and elapsed-time line, matching the `erg`, `hr` and `positionLine` fields
 * the sheet reads from its state. `SessionOptionsSheet` stacks a header band, titled menu sections
 * and footer rows. Each row, toggle and choice sends its tap to a `SessionOptionsActions`
 * callback. Most navigating rows call `dismiss()` first and then the follow-up action, so the menu
 * closes before the next screen or picker opens.
 */
package app.zenmerex.android.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.ble.HRMState
import app.zenmerex.android.ble.PM5ConnectionState
import app.zenmerex.android.domain.IntervalBar
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppTheme.Control
import app.zenmerex.android.ui.shared.AppTheme.Spacing
import app.zenmerex.android.ui.shared.AppToggle
import app.zenmerex.android.ui.shared.AppearanceRows
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.ChoiceRow
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.MenuDivider
import app.zenmerex.android.ui.shared.MenuSection
import app.zenmerex.android.ui.shared.menuRow
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appListBand
import app.zenmerex.android.ui.shared.ActionGlyph

import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.Heart
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.RefreshCw
import com.composables.icons.lucide.X
import com.composables.icons.lucide.Zap

/** Erg status for the menu: the row value, the band's chip text, and whether it is streaming. */
fun ergLine(connection: PM5ConnectionState, isErgDroppedMidSession: Boolean, ergLabel: String): DeviceLine {
    // Live needs both a Streaming connection and no mid-session drop, so a Streaming erg flagged
    // as dropped still counts as not live.
    val live = connection is PM5ConnectionState.Streaming && !isErgDroppedMidSession
    // Branch order matters: the drop flag is checked first and overrides every connection state,
    // including Streaming. For example, Streaming with the drop flag set gives "Dropped mid-piece
    // — reconnect", not the erg's name.
    val value = when {
        isErgDroppedMidSession -> "Dropped mid-piece — reconnect"
        connection is PM5ConnectionState.Streaming -> "${connection.name} · $ergLabel"
        connection is PM5ConnectionState.Connecting -> "Connecting to ${connection.name}…"
        // Scanning, Unauthorized and PoweredOff are compared by equality, while Streaming and
        // Connecting are type checks whose smart casts expose `name`. Any other state falls
        // through to "Not connected".
        connection == PM5ConnectionState.Scanning -> "Looking for an erg…"
        connection == PM5ConnectionState.Unauthorized -> "Allow Bluetooth in Settings"
        connection == PM5ConnectionState.PoweredOff -> "Turn Bluetooth on"
        else -> "Not connected"
    }
    val chip = when {
        // The cast holds because `live` is true only for a Streaming connection. The chip then
        // repeats the streaming row text.
        live -> "${(connection as PM5ConnectionState.Streaming).name} · $ergLabel"
        // A dropped erg gets its own chip text. All other non-live states share "No erg".
        isErgDroppedMidSession -> "Erg dropped"
        else -> "No erg"
    }
    // Arguments are positional: row value, chip text, live flag.
    return DeviceLine(value, chip, live)
}

/** Heart-rate monitor status for the menu. */
fun hrLine(state: HRMState): DeviceLine =
    if (state is HRMState.Streaming) {
        // The device name becomes the row value. A null bpm still shows a chip, "HR —". With bpm
        // 142 the chip reads "HR 142". A Streaming monitor is always marked live, even before its
        // first bpm.
        DeviceLine(state.name, state.bpm?.let { "HR $it" } ?: "HR —", true)
    } else {
        // The two-argument constructor leaves the live flag to DeviceLine's default.
        DeviceLine("Not connected", "No HR")
    }

/** "Rep x of y · h:mm:ss elapsed" when a workout is loaded and a rep is known, else just the elapsed time. */
fun sessionPositionLine(state: LiveSessionState?, elapsedSeconds: Double): String {
    // Built up front because every early return falls back to the plain elapsed text.
    val elapsed = "${LiveFormat.hms(elapsedSeconds)} elapsed"
    // Without a state or a loaded workout title, no rep is shown.
    if (state == null || state.activeTemplateTitle == null) return elapsed
    // Planless sessions count reps over all intervals with `repPosition`, and others use
    // `mainRepPosition`. Either may return null, and the elvis below then drops back to elapsed
    // only. Rep 3 of 8 gives "Rep 3 of 8 · " followed by the elapsed text.
    val position = if (state.isPlanless) {
        LapListModel.repPosition(state.intervals, state.currentIndex)?.let { it.rep to it.of }
    } else {
        LapListModel.mainRepPosition(state.intervals, state.currentIndex)?.let { it.rep to it.of }
    } ?: return elapsed
    return "Rep ${position.first} of ${position.second} · $elapsed"
}

/**
 * Session menu shown over a live session.
 *
 *  - [state] carries everything the menu displays;
 *  - [actions] is injected, so a preview / test can drive the menu with recording fakes.
 *
 * There is no "end session" row: "Back to app" only leaves the session screen — the session keeps
 * running and the dock brings the athlete back.
 */
@Composable
fun SessionOptionsSheet(
    state: SessionOptionsState,
    modifier: Modifier = Modifier,
    actions: SessionOptionsActions = object : SessionOptionsActions {},
) {
    // Scrolls vertically so every section stays reachable when the sheet is taller than the
    // screen. Children run band, sections, then footer rows.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .appGround()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SessionBand(state = state, actions = actions)

        MenuSection(title = "The workout") {
            // With a workout loaded the section offers change and drop. Otherwise it offers only
            // add.
            if (state.hasTemplate) {
                // Closes the menu first and then opens the workout picker, the same sequence the
                // header band runs on tap.
                ActionRow(
                    title = "Change workout",
                    icon = Lucide.RefreshCw,
                    chevron = true,
                    run = {
                        actions.dismiss()
                        actions.pickTemplate()
                    },
                )
                MenuDivider()
                // Unlike the picker rows, this calls no `dismiss()`, so the menu stays up unless
                // the caller closes it.
                ActionRow(
                    title = "Drop the workout",
                    icon = Lucide.X,
                    detail = "Keep rowing free; laps so far stay",
                    destructive = true,
                    run = { actions.dropTemplate() },
                )
            } else {
                // Runs the same dismiss-then-pick sequence as "Change workout". Only the label and
                // icon differ.
                ActionRow(
                    title = "Add a workout",
                    icon = Lucide.Plus,
                    chevron = true,
                    run = {
                        actions.dismiss()
                        actions.pickTemplate()
                    },
                )
            }
        }

        MenuSection(title = "Devices") {
            // Row text and the green live dot come straight from the precomputed `state.erg`, and
            // the heart-rate row below reads `state.hr` the same way.
            ActionRow(
                title = "Erg",
                icon = Lucide.Zap,
                value = state.erg.value,
                valueIsLive = state.erg.live,
                chevron = true,
                run = {
                    actions.dismiss()
                    actions.connectErg()
                },
            )
            MenuDivider()
            ActionRow(
                title = "Heart-rate monitor",
                icon = Lucide.Heart,
                value = state.hr.value,
                valueIsLive = state.hr.live,
                chevron = true,
                run = {
                    actions.dismiss()
                    actions.connectHRM()
                },
            )
        }

        MenuSection(title = "This screen") {
            // The toggle writes through the `setVoiceEnabled` method reference and takes the go
            // colour as its tint.
            AppToggle(
                checked = state.voiceEnabled,
                onCheckedChange = actions::setVoiceEnabled,
                modifier = Modifier.menuRow(),
                AppTheme.Palette.go,
            ) {
                AppText("What's spoken")
            }
            MenuDivider()
            Column(
                modifier = Modifier.menuRow(),
                verticalArrangement = Arrangement.spacedBy(Spacing.hairline),
            ) {
                // The change guard means tapping the already-selected unit sends nothing to
                // `setMetricDisplay`.
                ChoiceRow(
                    title = "Units",
                    options = listOf(MetricDisplay.Pace, MetricDisplay.Power),
                    label = { display -> if (display == MetricDisplay.Pace) "Pace" else "Power" },
                    selection = state.metricDisplay,
                    onSelectionChange = { display ->
                        if (display != state.metricDisplay) actions.setMetricDisplay(display)
                    },
                )
                // Caption tells the athlete that this choice changes the unit everywhere, not just
                // on this screen.
                AppText(
                    text = "App-wide · also in You",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            }
            MenuDivider()
            // Boolean options stand for orientation: false is portrait and true is landscape,
            // matching `state.isLandscape`.
            ChoiceRow(
                title = "Orientation",
                options = listOf(false, true), // portrait, landscape
                label = { isLandscape -> if (isLandscape) "Landscape" else "Portrait" },
                selection = state.isLandscape,
                onSelectionChange = { landscape ->
                    if (landscape != state.isLandscape) {
                        // Orientation is set before the menu closes, and only on a real change, so
                        // tapping the current orientation leaves the menu open.
                        actions.setLandscape(landscape)
                        actions.dismiss()
                    }
                },
                modifier = Modifier.menuRow(),
            )
        }

        MenuSection(title = "App") {
            // Positional pairs: the current appearance and its setter, then the rowing appearance
            // and its setter.
            AppearanceRows(
                state.appearance,
                actions::setAppearance,
                state.rowingAppearance,
                actions::setRowingAppearance,
            )
        }

        // The caller's `leaveSession` runs after the menu is dismissed.
        FootRow(
            title = "Back to app",
            icon = Lucide.ChevronLeft,
            detail = "Your session keeps running · the dock brings you back",
            modifier = Modifier.padding(top = Spacing.lg),
            run = {
                actions.dismiss()
                actions.leaveSession()
            },
        )
        // Only dismisses the menu and triggers no other action.
        FootRow(
            title = "Close menu",
            icon = Lucide.X,
            modifier = Modifier.padding(top = Spacing.sm),
            run = { actions.dismiss() },
        )
        // Bottom breathing room so the last footer row can scroll clear of the sheet's edge.
        Spacer(Modifier.height(Spacing.lg))
    }
}

/**
 * Header band: workout title and position line, the live interval strip when a workout is loaded,
 * and erg / HR status chips. With a workout loaded, tapping the band opens the workout picker.
 */
@Composable
private fun SessionBand(
    state: SessionOptionsState,
    actions: SessionOptionsActions,
) {
    // Bar segments come from the strip's intervals scaled by `pb5kSeconds`. With no strip the list
    // is empty, which also suppresses the bar below.
    val segments = state.strip?.let { IntervalBar.steps(it.intervals, it.pb5kSeconds) }.orEmpty()
    // Modifier order: the bottom padding sits outside the band background, the press target wraps
    // the band, and the inner padding sits inside it, so the whole band including its padding is
    // tappable.
    Column(
        modifier = Modifier
            .padding(bottom = Spacing.sm)
            .fillMaxWidth()
            .appListBand()
            .then(
                if (state.hasTemplate) {
                    // Same dismiss-then-pick sequence as the "Change workout" row.
                    Modifier.appPress(
                        AppPress.Row,
                        onClick = {
                            actions.dismiss()
                            actions.pickTemplate()
                        },
                    )
                } else {
                    // Without a workout the band is plain and does not react to taps.
                    Modifier
                },
            )
            .padding(all = Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // Weight gives the text column all the width left after the chevron, and baseline
            // alignment lines the title up with the chevron.
            Column(
                modifier = Modifier.weight(1f).alignByBaseline(),
                verticalArrangement = Arrangement.spacedBy(Spacing.hairline),
            ) {
                // A missing title reads as "Free row". Long titles wrap to at most two lines.
                AppText(
                    state.title ?: "Free row",
                    style = AppTheme.Typography.headline,
                    color = AppTheme.Palette.textPrimary,
                    maxLines = 2,
                )
                // Tabular figures keep digit widths fixed, so the elapsed time does not shift
                // sideways as it ticks.
                AppText(
                    text = state.positionLine,
                    style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                    color = AppTheme.Palette.textSecondary,
                )
            }
            if (state.hasTemplate) {
                AppIcon(
                    Lucide.ChevronRight,
                    null,
                    Modifier.alignByBaseline(),
                    AppTheme.Palette.labelTertiary,
                    AppTheme.Typography.footnote.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }

        // The strip is drawn only when a strip exists, a workout is loaded and at least one
        // segment was built.
        state.strip?.let { strip ->
            if (state.hasTemplate && segments.isNotEmpty()) {
                // The marker position comes from the current interval and the progress within it.
                // Planless strips blank the segments ahead, and a paused session draws the bar
                // drained. The vertical padding leaves room for the marker's overhang and ring.
                IntervalBarView(
                    segments = segments,
                    height = AppTheme.Bar.liveStripHeight,
                    marker = IntervalBar.markerFraction(
                        segments = segments,
                        currentIndex = strip.currentIndex,
                        progressInCurrent = strip.progressInCurrent,
                    ),
                    dimAhead = true,
                    aheadOpacity = AppTheme.Bar.liveAheadOpacity,
                    blankAhead = strip.isPlanless,
                    drained = strip.isPaused,
                    modifier = Modifier.padding(vertical = AppTheme.Bar.markerOverhang + AppTheme.Bar.markerRing),
                )
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // Erg chip first, then heart rate, each reading its own live flag.
            StatusChip(text = state.erg.chip, live = state.erg.live)
            StatusChip(text = state.hr.chip, live = state.hr.live)
        }
    }
}

/**
 * Dot + caption: go-coloured dot and primary text when live, muted dot and muted text otherwise.
 */
@Composable
private fun StatusChip(text: String, live: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.micro),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot and the text both switch between live and muted colours from the single `live`
        // flag.
        StatusDot(if (live) AppTheme.Palette.go else AppTheme.Palette.textSecondary)
        AppText(
            text = text,
            style = AppTheme.Typography.caption,
            color = if (live) AppTheme.Palette.textPrimary else AppTheme.Palette.textSecondary,
            maxLines = 1,
        )
    }
}

@Composable
private fun StatusDot(color: Color) {
    // A solid circle of the shared status-dot size, filled with the given colour.
    Box(
        modifier = Modifier
            .size(Control.statusDot)
            .clip(CircleShape)
            .background(color),
    )
}

/**
 * Icon + title (+ detail) + trailing value + chevron — the row chrome shared by the menu rows.
 * The icon wears the row's own ink.
 */
@Composable
private fun ActionRow(
    title: String,
    icon: ImageVector,
    detail: String? = null,
    value: String? = null,
    valueIsLive: Boolean = false,
    chevron: Boolean = false,
    destructive: Boolean = false,
    run: () -> Unit,
) {
    // One ink tints both the icon and the title, so a destructive row reads fully in the error
    // colour.
    val ink = if (destructive) AppTheme.Palette.error else AppTheme.Palette.textPrimary
    // The whole row is the press target, with `appPress` applied before `menuRow`.
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .appPress(AppPress.Row, onClick = run)
            .menuRow(),
    ) {
        ActionGlyph(icon = icon, tint = ink)
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.hairline)) {
            AppText(title, style = AppTheme.Typography.subheadline, color = ink)
            detail?.let {
                AppText(
                    it,
                    style = AppTheme.Typography.caption,
                    color = if (destructive) {
                        // Destructive detail text keeps the error hue but scales its alpha by
                        // `hierarchicalSecondary`, fading it like secondary text.
                        ink.copy(alpha = ink.alpha * Control.hierarchicalSecondary)
                    } else {
                        AppTheme.Palette.textSecondary
                    },
                )
            }
        }
        // The weighted spacer pushes the value and chevron to the trailing edge, and its minimum
        // width keeps at least an xs gap when the title is long.
        Spacer(Modifier.weight(1f, fill = true).widthIn(min = Spacing.xs))
        value?.let {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.micro),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The green dot appears only beside live values. Non-live values show text alone.
                if (valueIsLive) StatusDot(AppTheme.Palette.go)
                AppText(
                    it,
                    style = AppTheme.Typography.subheadline,
                    color = AppTheme.Palette.textSecondary,
                    maxLines = 1,
                )
            }
        }
        // Uses the same chevron styling as the header band.
        if (chevron) {
            AppIcon(
                Lucide.ChevronRight,
                null,
                Modifier,
                AppTheme.Palette.labelTertiary,
                AppTheme.Typography.footnote.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * A single action row in its own untitled menu section, used for the footer actions.
 */
@Composable
private fun FootRow(
    title: String,
    icon: ImageVector,
    detail: String? = null,
    modifier: Modifier = Modifier,
    run: () -> Unit,
) {
    // The caller's modifier goes on the section, so the top padding spaces each footer row apart
    // as its own block.
    MenuSection(modifier = modifier) {
        // Footer rows never pass a value, chevron or destructive flag, so they use ActionRow's
        // plain defaults.
        ActionRow(title = title, icon = icon, detail = detail, run = run)
    }
}
