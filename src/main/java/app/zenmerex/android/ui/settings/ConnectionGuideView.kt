package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.zenmerex.android.domain.ConnectionGuide
import app.zenmerex.android.domain.ConnectionGuideText
import app.zenmerex.android.sync.ConnectionGuidePatch
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.LocalInk
import app.zenmerex.android.ui.shared.MenuDivider
import app.zenmerex.android.ui.shared.MenuSection
import app.zenmerex.android.ui.shared.NumberBadge
import app.zenmerex.android.ui.shared.NumberBadgeStyle
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.buttonLabelStyle
import app.zenmerex.android.ui.shared.menuRow
import app.zenmerex.android.ui.shared.pointSize
import com.composables.icons.lucide.Compass
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.Lucide
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Meant for a button's row: icon, a small gap, then the label.
 */
@Composable
fun RowScope.OpenLogbookButtonContent() {
    // Read the label style once so the icon and the text share the same size.
    val labelStyle = buttonLabelStyle
    AppIcon(Lucide.Compass, null, font = labelStyle)
    Spacer(Modifier.width(AppTheme.Spacing.xs))
    AppText("Open Logbook applications", style = labelStyle)
}

/**
 * The guide to passing sessions on through the Concept2 Logbook: connect the Logbook, connect
 * the training platforms there, then check that a session arrived.
 *
 * The step rows are the shared MenuSection building blocks (so they read as the same styled
 * rows as the rest of the app, not bespoke cards); the Done/Skipped badge reuses the shared
 * NumberBadge.
 */
@Composable
fun ConnectionGuideView(
    guide: ConnectionGuide,
    modifier: Modifier = Modifier,
    startStep: Int? = null,
    startRequest: Any? = null,
    connecting: Boolean = false,
    connectError: String? = null,
    onConnect: () -> Unit = {},
    onOpenApplications: () -> Unit = {},
    onAnswer: (ConnectionGuidePatch) -> Unit = {},
    testBusy: Boolean = false,
    testError: String? = null,
    onTest: (remove: Boolean) -> Unit = {},
) {
    val scroll = rememberScrollState()
    val work = rememberCoroutineScope()
    var contentCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Each step row's coordinates, by step number, so a step can be scrolled into view.
    val rows = remember { mutableStateMapOf<Int, LayoutCoordinates>() }
    // The step whose external surface was opened, brought back into view on resume.
    var openedStep by remember { mutableStateOf<Int?>(null) }

    // Scroll to `startStep` once its row has been placed. Also keyed on `startRequest`, so a
    // repeated request re-anchors.
    LaunchedEffect(startStep, startRequest) {
        // With no start step, nothing scrolls and the guide opens at the top.
        val id = startStep ?: return@LaunchedEffect
        // snapshotFlow re-reads the geometry until the row and the content have both been placed.
        val top = snapshotFlow { topOf(rows, contentCoords, id) }.first { it != null } ?: return@LaunchedEffect
        // scrollTo clamps to the scroll range, so a step near the bottom may stop short of the top
        // edge.
        scroll.scrollTo(top)
    }

    // Coming back from the Logbook brings the step that was opened back into view.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle alone. The observer reads openedStep and contentCoords through their
    // state objects at event time, so it sees current values without being re-registered.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            // openedStep is never reset, so every later resume scrolls back to the same step, not
            // just the first one.
            val step = openedStep ?: return@LifecycleEventObserver
            val top = topOf(rows, contentCoords, step) ?: return@LifecycleEventObserver
            // The observer is not a coroutine and scrollTo suspends, so the scroll runs in the
            // composition's scope, which is cancelled when the guide leaves composition.
            work.launch { scroll.scrollTo(top) }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    fun recordRow(number: Int, coordinates: LayoutCoordinates) {
        // Writing to the snapshot map wakes the snapshotFlow in the start-step effect. Each
        // placement overwrites the previous coordinates for that number.
        rows[number] = coordinates
    }

    // The position callback sits after verticalScroll, so it reports the scrolled content rather
    // than the viewport. Its offsets therefore do not change as the user scrolls. Moving it before
    // verticalScroll would make every computed top depend on the current scroll.
    Column(
        modifier = modifier.fillMaxSize().appGround()
            .verticalScroll(scroll)
            .onGloballyPositioned { contentCoords = it },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(
            "ZenmeRex sends each session to your Concept2 Logbook. The Logbook passes it on to the " +
                "training platforms you connect there.",
            Modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.Spacing.md)
                .padding(bottom = AppTheme.Spacing.md),
            style = AppTheme.Typography.subheadline,
            color = AppTheme.Palette.textSecondary,
        )

        MenuSection {
            StepRow(
                1,
                if (guide.logbookConnected) NumberBadgeStyle.Done else NumberBadgeStyle.Outline,
                "Connect your Logbook",
                ::recordRow,
            ) {
                Caption("Do this before you row: a session is only passed on when it first reaches the Logbook.")
                if (!guide.logbookConnected) {
                    AppButton(
                        onClick = onConnect,
                        modifier = Modifier.padding(top = AppTheme.Spacing.xs),
                        variant = ButtonVariant.Secondary,
                        fullWidth = true,
                        enabled = !connecting,
                    ) {
                        val style = buttonLabelStyle
                        // While connecting, a spinner sized to the label's text replaces the
                        // label, and the button is disabled so the connect cannot be started
                        // twice.
                        if (connecting) Spinner(LocalInk.current, style.pointSize(LocalDensity.current)) else {
                            AppIcon(Lucide.Link, null, font = style)
                            Spacer(Modifier.width(AppTheme.Spacing.xs))
                            AppText("Connect Concept2 Logbook", style = style)
                        }
                    }
                    connectError?.let {
                        AppText(
                            it,
                            style = AppTheme.Typography.caption,
                            color = AppTheme.Palette.error,
                        )
                    }
                }
            }
            MenuDivider()
            // n must match the step passed to open below, or a resume would scroll to a different
            // row.
            PlatformsStep(
                n = 2,
                guide = guide,
                value = guide.platforms,
                title = "Connect your platforms in the Logbook",
                line = ConnectionGuideText.step2Line,
                note = "Your watch already sends to a platform? Connect it here too. A watch only " +
                    "passes on what it recorded.",
                skip = "I don\u2019t use any",
                record = ::recordRow,
                onOpen = { open(onOpenApplications, { openedStep = it }, 2) },
                onAnswer = { answer(onAnswer, "platforms", it) },
                testBusy = testBusy,
                testError = testError,
                onTest = { onTest(false) },
            )
            // Step 3 appears only when the guide asks for it. When hidden, its row leaves
            // composition and its recorded coordinates detach.
            if (guide.showsArrivalCheck) {
                MenuDivider()
                StepRow(
                    3,
                    if (guide.arrived == ConnectionGuide.Arrival.Yes) {
                        NumberBadgeStyle.Done
                    } else {
                        NumberBadgeStyle.Outline
                    },
                    "Check it arrived",
                    ::recordRow,
                ) {
                    val question = guide.question
                    val seen = guide.arrived
                    if (seen == ConnectionGuide.Arrival.Yes) {
                        // Clearing sends null for arrived, which brings back the Yes/No question.
                        AnsweredLine("Arrived") { answer(onAnswer, "arrived", null) }
                    } else {
                        // With no question, the Yes/No buttons and their captions are left out;
                        // only the test offer can show.
                        question?.let { question ->
                            Caption(question)
                            AdaptiveStack(
                                spacing = AppTheme.Spacing.sm,
                            ) {
                                AppButton(
                                    text = "Yes",
                                    onClick = {
                                        answer(onAnswer, "arrived", ConnectionGuide.Arrival.Yes.wire)
                                    },
                                )
                                AppButton(
                                    text = "No",
                                    onClick = {
                                        answer(onAnswer, "arrived", ConnectionGuide.Arrival.No.wire)
                                    },
                                )
                            }
                            // Shown only after an explicit No, not while the question is still
                            // unanswered.
                            if (seen == ConnectionGuide.Arrival.No) {
                                Caption(
                                    "Connected after that session was sent? It won\u2019t be passed on. Delete it " +
                                        "in the Logbook, then Resync it from the session\u2019s page on the web.",
                                )
                            }
                        }
                    }
                    // A one-minute test session shows whether sessions reach the platforms; it can be
                    // removed from the Logbook afterwards.
                    if (guide.testSent) {
                        Caption("Removes it from your Logbook only. Delete the copies on your platforms yourself.")
                        TestButton(
                            "Remove the test session",
                            ButtonVariant.Ghost,
                            testBusy,
                        ) { onTest(true) }
                    } else if (question == null || seen == ConnectionGuide.Arrival.No) {
                        Caption(
                            "Send a one-minute test session to your Logbook and see whether it reaches your " +
                                "platforms. You can remove it from the Logbook afterwards, but a copy that " +
                                "reached a platform has to be deleted there.",
                        )
                        // The test is the main action when there is no question yet, and a
                        // secondary one after a No. A Yes with no test sent shows no test button.
                        TestButton(
                            "Send a test session",
                            if (question == null) ButtonVariant.Primary else ButtonVariant.Secondary,
                            testBusy,
                            onClick = { onTest(false) },
                        )
                    }
                    TestErrorLine(testError)
                }
            }
        }

        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }
}

/**
 * A step's position in the scroll content, or null until both its row and [contentCoords] have
 * been reported and are attached. The offset is read between the two coordinate sets, so it is
 * in the *scrolled* space: the value to pass straight to `ScrollState.scrollTo`.
 */
private fun topOf(
    rows: SnapshotStateMap<Int, LayoutCoordinates>,
    contentCoords: LayoutCoordinates?,
    step: Int,
): Int? {
    val parent = contentCoords ?: return null
    val row = rows[step] ?: return null
    // localPositionOf needs both coordinate sets attached. Entries in rows are never removed, so a
    // row that left composition, such as step 3 when showsArrivalCheck turns false, keeps detached
    // coordinates here.
    if (!parent.isAttached || !row.isAttached) return null
    // The fractional pixel part is dropped, e.g. 412.7 becomes 412.
    return parent.localPositionOf(row, Offset.Zero).y.toInt()
}

/** Send one answer. Shared by every step button; the value is a wire string, or null to clear
 *  the answer. */
private fun answer(onAnswer: (ConnectionGuidePatch) -> Unit, field: String, to: String?) =
    onAnswer(ConnectionGuidePatch.set(field, to))

/** Open an external surface, remembering the step so it can be brought back into view on return. */
private fun open(onOpen: () -> Unit, openedStep: (Int?) -> Unit, step: Int) {
    // The step is stored before the surface opens, so it is already set when the app pauses and
    // later resumes.
    openedStep(step)
    onOpen()
}

/** A test-session button that shows a spinner while busy. */
@Composable
private fun TestButton(title: String, variant: ButtonVariant, busy: Boolean, onClick: () -> Unit) {
    // Only a Primary test button spans the full width.
    AppButton(
        onClick = onClick,
        modifier = Modifier.padding(top = AppTheme.Spacing.xs),
        variant = variant,
        fullWidth = variant == ButtonVariant.Primary,
        enabled = !busy,
    ) {
        val style = buttonLabelStyle
        // A spinner replaces the title while busy, and the disabled state blocks repeat sends.
        if (busy) Spinner(LocalInk.current, style.pointSize(LocalDensity.current)) else {
            AppText(title, style = style)
        }
    }
}

/** The test send's own error line, kept off the Logbook one. */
@Composable
private fun TestErrorLine(error: String?) {
    // A null error renders nothing and takes no space.
    error?.let {
        AppText(
            it,
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.error,
        )
    }
}

/**
 * The step that sends the user to connect training platforms in the Logbook and records whether
 * they did (Done) or don't use any (Skipped).
 */
@Composable
private fun PlatformsStep(
    n: Int,
    guide: ConnectionGuide,
    value: ConnectionGuide.Answer?,
    title: String,
    line: String,
    note: String,
    skip: String,
    record: (Int, LayoutCoordinates) -> Unit,
    onOpen: () -> Unit,
    onAnswer: (String?) -> Unit,
    testBusy: Boolean = false,
    testError: String? = null,
    onTest: () -> Unit = {},
) {
    StepRow(
        n,
        // Done vs Not used vs unanswered.
        when (value) {
            null -> NumberBadgeStyle.Outline
            ConnectionGuide.Answer.Done -> NumberBadgeStyle.Done
            ConnectionGuide.Answer.Skipped -> NumberBadgeStyle.Skipped
        },
        title,
        record,
    ) {
        when {
            // A stored answer wins over the connection check, so it stays shown even while the
            // Logbook is disconnected. Change sends null to clear it and bring back the prompt.
            value != null -> AnsweredLine(if (value == ConnectionGuide.Answer.Done) "Done" else "Not used") {
                onAnswer(null)
            }
            // Unanswered and not connected: only this hint shows, with no Done or skip buttons.
            !guide.logbookConnected -> Caption("Connect your Logbook first.")
            else -> {
                Caption(line)
                Caption(note)
                // The Open button and the test offer need a non-blank URL. The Done and skip
                // buttons below show either way.
                guide.logbookApplicationsUrl?.takeIf { it.isNotBlank() }?.let {
                    AppButton(
                        onClick = onOpen,
                        modifier = Modifier.padding(top = AppTheme.Spacing.xs),
                        variant = ButtonVariant.Primary,
                        fullWidth = true,
                    ) {
                        AppText("Open the Logbook", style = buttonLabelStyle)
                    }
                    // The test is offered here as well, next to the Logbook button.
                    Caption(
                        "When you\u2019ve connected them, come back here and send a test session to see it " +
                            "arrive. You can remove it from the Logbook afterwards, but a copy that reached " +
                            "a platform has to be deleted there.",
                    )
                    TestButton("Send a test session", ButtonVariant.Secondary, testBusy, onTest)
                    TestErrorLine(testError)
                }
                AdaptiveStack(
                    spacing = AppTheme.Spacing.sm,
                ) {
                    // The Done and skip buttons send the Answer's wire strings, not the enum
                    // names.
                    AppButton("Done", onClick = { onAnswer(ConnectionGuide.Answer.Done.wire) })
                    AppButton(skip, variant = ButtonVariant.Ghost, onClick = {
                        onAnswer(ConnectionGuide.Answer.Skipped.wire)
                    })
                }
            }
        }
    }
}

/** One step: a shared NumberBadge beside a SemiBold title over the step's content, using
 *  MenuSection's row modifier and a top alignment so the badge sits beside the heading. The
 *  row's coordinates are reported so the guide can bring a step into view. */
@Composable
private fun StepRow(
    number: Int,
    style: NumberBadgeStyle,
    title: String,
    record: (Int, LayoutCoordinates) -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The lambda is rebuilt only when number or record changes, so other recompositions reuse the
    // same callback.
    val report: (LayoutCoordinates) -> Unit = remember(number, record) {
        { coordinates -> record(number, coordinates) }
    }
    Row(
        modifier = Modifier
            .onGloballyPositioned(report)
            .menuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The empty block removes the badge's number from the accessibility tree.
        NumberBadge(number, AppTheme.Palette.textSecondary, Modifier.clearAndSetSemantics {}, style)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            // The badge is hidden from accessibility; the heading names the step instead.
            AppText(
                title,
                modifier = Modifier.semantics {
                    heading()
                    // The description replaces the plain title for screen readers, pairing the
                    // step number with the title.
                    contentDescription = ConnectionGuideText.stepLabel(number, title)
                },
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
            content()
        }
    }
}

@Composable
private fun Caption(text: String) {
    AppText(
        text,
        modifier = Modifier.fillMaxWidth(),
        style = AppTheme.Typography.caption,
        color = AppTheme.Palette.textSecondary,
    )
}

@Composable
private fun AnsweredLine(said: String, onChange: () -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(said, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
        AppButton("Change", onChange, variant = ButtonVariant.Ghost, size = ButtonSize.Small)
    }
}
