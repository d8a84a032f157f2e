/*
 * Draws the developer section of the settings screen: a tappable header that opens or closes a
 * stack of cards for the server environment, the PM5 simulator, the PM5 log, two links to PM5 test
 * screens, the PM5 sample rate with screen-lag compensation, the first-run carousel and the
 * component gallery. The cards keep no app data of their own. Each reads SettingsState and reports
 * changes through SettingsActions. The one exception is the environment switch, which leaves
 * through onAskSwitch so the caller can put a confirmation in front of it. The only local state is
 * whether the section is open.
 */
package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zenmerex.android.ble.PM5SampleRate
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.ui.builder.AppSlider
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.CapLabel
import app.zenmerex.android.ui.shared.CardHeader
import app.zenmerex.android.ui.shared.DisclosureChevron
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.SegmentPair
import app.zenmerex.android.ui.shared.SegmentSize
import app.zenmerex.android.ui.shared.StepperPair
import app.zenmerex.android.ui.shared.appCard
import com.composables.icons.lucide.Activity
import com.composables.icons.lucide.FileSearch
import com.composables.icons.lucide.ListChecks
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MonitorPlay
import com.composables.icons.lucide.Palette
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.RotateCcw
import com.composables.icons.lucide.Sparkles
import com.composables.icons.lucide.TestTube
import com.composables.icons.lucide.Zap
import kotlin.math.max
import kotlin.math.min

@Composable
fun DeveloperToolsChevronContent() {
    NavigationChevron()
}

// The developer-tools surface, folded into one collapsible section: a
// left-aligned "Developer tools" disclosure that expands a stack of cards —
// environment, simulator, PM5 log, the PM5 test walk and experiments, the
// PM5 sample rate with screen-lag compensation, the first-run carousel and
// the component gallery.

private const val PM5_LOG_LINES = 60
/**
 * Height cap for the log box, so longer text scrolls inside it. The cap also gives the inner
 * verticalScroll a bounded height, which Compose requires when it is nested inside the page's own
 * vertical scroll.
 */
private val PM5_LOG_MAX_HEIGHT = 220.dp

/** The developer surface, gathered behind one collapsible header that
 *  starts closed unless [initiallyOpen] is set.
 *
 *  The simulator card shows the running state from
 *  [SettingsState.simulatorRunning] and drives the simulator through
 *  [SettingsActions], not a flag living here. */
@Composable
fun DeveloperTools(
    state: SettingsState,
    actions: SettingsActions,
    onAskSwitch: (AppEnvironment) -> Unit,
    initiallyOpen: Boolean = false,
) {
    // Plain remember, not rememberSaveable: the open flag is lost when this section leaves
    // composition (for example when developer tools are hidden) or on a configuration change, and
    // it comes back as initiallyOpen.
    var open by remember { mutableStateOf(initiallyOpen) }

    Column(modifier = Modifier.fillMaxWidth()) {
        // The header only flips the flag. The cards below are composed only while it is true, so a
        // closed section composes none of them and reads none of their state.
        DisclosureHeader(title = "Developer tools", open = open, onToggle = { open = !open })

        if (open) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = AppTheme.Spacing.sm),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
            ) {
                // The environment card only shows when the build allows switching.
                if (state.environmentIsSwitchable) {
                    // Switch requests go to the caller rather than straight to actions, so the
                    // switch can be confirmed before it happens.
                    EnvironmentCard(state, onAskSwitch)
                }

                SimulatorCard(state, actions)

                PM5LogCard(state, actions)

                // Navigation cards hold no state of their own. Tapping one just calls the action
                // that opens the other screen.
                NavigationCard(
                    title = "PM5 test walk",
                    glyph = Lucide.ListChecks,
                    onClick = actions::openPM5TestWalk,
                )

                NavigationCard(
                    title = "PM5 experiments",
                    glyph = Lucide.TestTube,
                    onClick = actions::openPM5Experiments,
                )

                PM5SampleRateCard(state, actions)

                CarouselCard(actions)

                GalleryCard(actions)
            }
        }
    }
}

/** The "Developer tools" disclosure: a subheadline-bold accent title and a
 *  chevron, at least the tap control height tall, exposed to accessibility
 *  as a heading with a button role. */
@Composable
private fun DisclosureHeader(title: String, open: Boolean, onToggle: () -> Unit) {
    // plainTap sits before heightIn, so the click area covers the full row, including the minimum
    // tap height, and it shows no ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(plainTap(onToggle))
            .heightIn(min = AppTheme.ControlHeight.tap)
            .semantics {
                // Heading and button role together let a screen reader reach the header by heading
                // navigation and also announce that it can be activated.
                heading()
                role = Role.Button
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            title,
            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            color = AppTheme.Palette.accent,
        )
        // The weighted spacer takes all the free width, which pushes the chevron to the trailing
        // edge.
        Spacer(Modifier.weight(1f))
        // The chevron uses the same semibold subheadline as the title, so the two scale together
        // with font size.
        DisclosureChevron(isExpanded = open, font = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
    }
}

@Composable
private fun EnvironmentCard(state: SettingsState, onAskSwitch: (AppEnvironment) -> Unit) {
    val active = state.environment
    // The picker stays visible but inert while a session is running.
    val live = state.sessionIsRunning
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        CapLabel("ENVIRONMENT", tracking = AppTheme.Control.capsTracking)
        // A tap on the segment already selected does nothing. So does any tap during a live
        // session. Only a different environment, chosen outside a session, reaches onAskSwitch,
        // and the selection shown stays the active environment until state changes.
        SegmentPair(
            options = AppEnvironment.entries.toList(),
            selection = active,
            onSelectionChange = { target -> if (target != active && !live) onAskSwitch(target) },
            label = { it.label },
            accessibilityName = "Environment",
            modifier = Modifier.fillMaxWidth(),
            size = SegmentSize.Regular,
        )
        // Production gets a warning in the error colour that names the real database. Other
        // environments name their realm with the label lowercased. Both texts name where sessions
        // are forwarded.
        AppText(
            text = if (active == AppEnvironment.Production) {
                "Live. A session rowed now lands in the REAL database and " +
                    "forwards to ${active.logbookLabel}."
            } else {
                "Sessions stay in the ${active.label.lowercase()} realm and " +
                    "forward to ${active.logbookLabel}."
            },
            style = AppTheme.Typography.caption,
            color = if (active == AppEnvironment.Production) AppTheme.Palette.error
            else AppTheme.Palette.textSecondary,
        )
        // While a session runs, this line explains why the picker is inert. Otherwise it describes
        // what a switch does to local data and sign-in.
        AppText(
            text = if (live) {
                "Can't switch during a live session — finish it first."
            } else {
                "Switching clears the other realm's local data and reloads " +
                    "it from that realm's server, so you see only what it " +
                    "actually has — but each realm keeps its own sign-in. " +
                    "New logbook connections only work in the realm this " +
                    "build is built for."
            },
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
    }
}

@Composable
private fun SimulatorCard(state: SettingsState, actions: SettingsActions) {
    // Running state comes from the shared settings state, not a local flag.
    val running = state.simulatorRunning
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        // The Running marker appears only while state.simulatorRunning is true. There is no local
        // flag, so it can't drift from what the actions report.
        CardHeader(
            icon = Lucide.MonitorPlay,
            title = "Simulator",
            trailing = {
                if (running) {
                    AppText(
                        "● Running",
                        style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
                        color = AppTheme.Palette.warning,
                    )
                }
            },
        )
        AppText(
            "Replays HR + power + stroke rate from a baked FIT file as if a PM5 were connected. " +
                "Useful for working on the UI without a rower.",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
        // Target average power for the simulator.
        SimulatorPowerRow(
            watts = state.simulatorAverageWatts,
            onChange = actions::setSimulatorAverageWatts,
        )
        // Drop and Stop only act on a running simulator, so the idle card shows just the Start
        // button.
        if (running) {
            // Arms a one-shot drop of the next split.
            val dropPending = state.dropNextSplit
            val dropLabel = if (dropPending) "Next split will be dropped" else "Drop the next split"
            // While a drop is pending the button is disabled and its label says the drop is
            // queued. That way the one-shot drop can't be armed again until state.dropNextSplit
            // clears.
            LabelledButton(
                title = dropLabel,
                glyph = Lucide.Zap,
                // While a drop is pending the button is disabled.
                variant = ButtonVariant.Secondary,
                enabled = !dropPending,
                onClick = actions::dropNextSplit,
            )
            AppButton(
                "Stop simulator",
                actions::stopSimulator,
                variant = ButtonVariant.Danger,
                fullWidth = true,
            )
        } else {
            // filledGlyph draws the play icon solid.
            LabelledButton(
                title = "Start simulator",
                glyph = Lucide.Play,
                variant = ButtonVariant.Secondary,
                filledGlyph = true,
                onClick = actions::startSimulator,
            )
        }
    }
}

@Composable
private fun PM5LogCard(state: SettingsState, actions: SettingsActions) {
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        CardHeader(
            icon = Lucide.FileSearch,
            title = "PM5 log",
            iconTint = AppTheme.Palette.textSecondary,
            trailing = {
                if (state.pm5Log.isNotEmpty()) {
                    // Copy and Clear appear only when there is log text to act on.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The label comes from state.logCopied, so Copied shows for exactly as
                        // long as that flag stays set. Tapping the text copies the log, with no
                        // ripple.
                        AppText(
                            if (state.logCopied) "Copied" else "Copy",
                            modifier = plainTap(actions::copyPM5Log),
                            style = AppTheme.Typography.subheadline,
                        )
                        AppText(
                            "Clear",
                            modifier = plainTap(actions::clearPM5Log),
                            style = AppTheme.Typography.subheadline,
                            color = AppTheme.Palette.textSecondary,
                        )
                    }
                }
            },
        )
        // With an empty log the card explains what will appear here and when to copy it.
        if (state.pm5Log.isEmpty()) {
            AppText(
                "Workout-programming diagnostics show up here. If a workout won't load on the " +
                    "erg, copy this log right after it fails.",
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.textSecondary,
            )
        } else {
            // Show the TAIL (the newest lines), capped so it doesn't flood the page.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = PM5_LOG_MAX_HEIGHT)
                    .verticalScroll(rememberScrollState()),
            ) {
                // takeLast keeps the newest 60 entries when pm5Log holds more, and the whole list
                // when it holds 60 or fewer. For example, 75 entries show entries 16 to 75, one
                // per line.
                AppText(
                    state.pm5Log.takeLast(PM5_LOG_LINES).joinToString("\n"),
                    style = AppTheme.Typography.logMono,
                )
            }
        }
    }
}

/** A tappable dev card that opens another screen. */
@Composable
private fun NavigationCard(title: String, glyph: ImageVector, onClick: () -> Unit) {
    // plainTap makes the whole card the tap target, with no ripple. The chevron is fixed in its
    // unexpanded form and serves as a go-to arrow.
    Column(modifier = Modifier.fillMaxWidth().then(plainTap(onClick)).appCard()) {
        CardHeader(
            icon = glyph,
            title = title,
            trailing = { DisclosureChevron(isExpanded = false, font = AppTheme.Typography.subheadline) },
        )
    }
}

@Composable
private fun CarouselCard(actions: SettingsActions) {
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        CardHeader(icon = Lucide.Sparkles, title = "First-run carousel")
        AppText(
            "Clears the once-only flag and shows the welcome cards again, straight away.",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
        val reopenTitle = "Run it again"
        // replayCarousel is the only action here. The caption above describes its effect of
        // showing the welcome cards again.
        LabelledButton(reopenTitle, Lucide.RotateCcw, ButtonVariant.Secondary, onClick = actions::replayCarousel)
    }
}

@Composable
private fun GalleryCard(actions: SettingsActions) {
    // The gallery entry is a plain NavigationCard that opens the component gallery screen.
    NavigationCard(
        title = "Component gallery",
        glyph = Lucide.Palette,
        onClick = actions::openComponentGallery,
    )
}

/** Target average power: a 30–250 W slider snapped to 5 W steps. */
@Composable
private fun SimulatorPowerRow(watts: Int, onChange: (Int) -> Unit) {
    // Watt range and step for the slider. The slider itself works in a 0–1 fraction, so values are
    // converted both ways below.
    val min = 30
    val max = 250
    val step = 5
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            AppText(
                "Average power",
                modifier = Modifier.weight(1f),
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
            AppText(
                "$watts W",
                style = AppTheme.Typography.subheadline.copy(
                    fontFeatureSettings = "tnum",
                ),
            )
        }
        // Maps watts into the slider's fraction: 140 W gives (140 − 30) / 220 = 0.5.
        val fraction = (watts - min).toDouble() / (max - min)
        // On drag, the fraction goes back to watts and snaps to the nearest 5 W. For f = 0.51, raw
        // is 142.2, and (142.2 − 30) / 5 = 22.44, which rounds to 22, giving 30 + 110 = 140 W.
        // coerceIn holds the result to 30–250 W. onChange fires only when the snapped value
        // differs from watts, so moving within one 5 W bucket sends nothing.
        AppSlider(
            position = fraction,
            onPositionChange = { f ->
                val raw = min + f * (max - min)
                val snapped = (min + (Math.round((raw - min) / step) * step).toInt()).coerceIn(min, max)
                if (snapped != watts) onChange(snapped)
            },
            label = "Simulator average power",
            value = "$watts watts",
            fill = AppTheme.Palette.accent,
        )
    }
}

@Composable
private fun PM5SampleRateCard(state: SettingsState, actions: SettingsActions) {
        Column(
            modifier = Modifier.fillMaxWidth().appCard(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        ) {
            CardHeader(icon = Lucide.Activity, title = "PM5 sample rate")
            AppText(
                "How often the erg reports while rowing. 4 Hz is the trial default. 10 Hz is 5× the default traffic — watch the PM5 log for dropped splits, and keep 10 Hz sessions short (~90k events/hour against the 200k upload cap).",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
            // The label when has no else branch, so it has to name every PM5SampleRate value.
            // OneSecond gets a label even though the options list does not offer it.
            SegmentPair(
                options = listOf(PM5SampleRate.HalfSecond, PM5SampleRate.QuarterSecond, PM5SampleRate.TenthSecond),
                selection = state.pm5SampleRate,
                onSelectionChange = actions::setPm5SampleRate,
                label = {
                    when (it) {
                        PM5SampleRate.HalfSecond -> "2 Hz"
                        PM5SampleRate.QuarterSecond -> "4 Hz"
                        PM5SampleRate.TenthSecond -> "10 Hz"
                        PM5SampleRate.OneSecond -> "1 Hz"
                    }
                },
                accessibilityName = "PM5 sample rate",
                size = SegmentSize.Regular,
            )

            // Screen-lag compensation: a 0–1.5 s stepper in 0.05 s steps.
            val lcdRenderLag = state.lcdRenderLag
            // Lag bounds in seconds. The stepper is the only way to change the lag here, one 0.05
            // s step at a time, clamped to 0–1.5.
            val step = 0.05
            val maxLag = 1.5
            AdaptiveStack(
                spacing = AppTheme.Spacing.sm,
            ) {
                Column(
                    modifier = Modifier.flexible(),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                ) {
                    AppText("Screen-lag compensation", style = AppTheme.Typography.subheadline)
                    AppText(
                        "How far the erg's LCD trails its own data — tune until the work clock matches the erg, ±0.05 s.",
                        style = AppTheme.Typography.caption,
                        color = AppTheme.Palette.textSecondary,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Locale.ROOT keeps a dot as the decimal separator whatever the device locale,
                    // and %.2f hides floating-point drift. A lag of 0.15000000000000002 shows as
                    // 0.15 s.
                    AppText(
                        String.format(java.util.Locale.ROOT, "%.2f s", lcdRenderLag),
                        style = AppTheme.Typography.subheadline.copy(
                            fontWeight = FontWeight.SemiBold,
                            fontFeatureSettings = "tnum",
                        ),
                        softWrap = false,
                    )
                    // The 0.001 margins absorb drift from repeated 0.05 additions. A lag that
                    // lands at 1.4999999 still counts as at the top and disables increment, and a
                    // tiny positive remainder near zero disables decrement. The increment and
                    // decrement lambdas also clamp to 1.5 and 0.
                    StepperPair(
                        label = "Screen-lag compensation",
                        value = String.format(java.util.Locale.ROOT, "%.2f seconds", lcdRenderLag),
                        canDecrement = lcdRenderLag > 0.001,
                        canIncrement = lcdRenderLag < maxLag - 0.001,
                        onDecrement = { actions.setLcdRenderLag(max(0.0, lcdRenderLag - step)) },
                        onIncrement = { actions.setLcdRenderLag(min(maxLag, lcdRenderLag + step)) },
                    )
                }
            }

        }
}
