/*
 * Renders the detail screen for one workout template: a header with title, cost estimate, a
 * summary line, an interval strip and "last"/"best" standing rows, then the plan table, an
 * optional Edit button and a History section whose content depends on the WorkoutHistoryState
 * case. WorkoutDetailView holds the screen state (which attempt is expanded, which one is being
 * compared) and passes it to History as a value plus setter callback. The expanded row's body is
 * built back in WorkoutDetailView through the attemptDetail lambda, so it can reach that state.
 * Score, delta and rank text all read WorkoutAttempt.scored, so power attempts use smartAvgWatt
 * wherever it is present. WorkoutMoreMenu is a separate overflow menu whose items hide themselves
 * when their handler is null.
 */
package app.zenmerex.android.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.zenmerex.android.domain.AttemptDelta
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.domain.SessionTime
import app.zenmerex.android.domain.WorkoutScoring
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.domain.estimateLabel
import app.zenmerex.android.domain.planCountLabel
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.sync.best
import app.zenmerex.android.ui.account.SignInPrompt
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.BarTimeScale
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.LoadingRows
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.WorkoutActionRowLabel
import app.zenmerex.android.ui.shared.WorkoutDescriptionText
import app.zenmerex.android.ui.shared.WorkoutPlanTable
import app.zenmerex.android.ui.shared.WorkoutTitleLine
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appListBand
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.appSectionBody

import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.Download
import com.composables.icons.lucide.Ellipsis
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pencil
import com.composables.icons.lucide.Share
import com.composables.icons.lucide.Trash

import java.util.UUID

/**
 * Each optional callback, when null, hides or disables the control it drives: no tap hint, no Edit
 * button, no compare or open-session action in the expanded attempt.
 */
@Composable
fun WorkoutDetailView(
    template: WorkoutTemplate,
    history: WorkoutHistoryState,
    modifier: Modifier = Modifier,
    pb5kSeconds: Int? = null,
    origin: String = "Yours",
    signedIn: Boolean = false,
    initialOpenAttempt: String? = null,
    onOpenSession: ((sessionId: String) -> Unit)? = null,
    benchmarkForErg: (ErgType) -> Int? = { null },
    onTapStep: ((blockId: UUID) -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    onDuplicate: (() -> Unit)? = null,
    onImportPast: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onSignIn: (() -> Unit)? = null,
) {
    // Keyed on template.id, so opening a different template resets expansion to
    // initialOpenAttempt. A later change to initialOpenAttempt for the same template is ignored,
    // because remember keeps the existing state.
    var openAttempt by remember(template.id) { mutableStateOf(initialOpenAttempt) }
    // Any state other than Loaded yields an empty list, which keeps the compare action hidden
    // below, since it needs at least two attempts.
    val attempts = ((history as? WorkoutHistoryState.Loaded)?.attempts).orEmpty()
    // Non-null means the compare sheet is showing for that attempt. Dismissing the sheet clears
    // it, and switching templates resets it through the template.id key.
    var comparing by remember(template.id) { mutableStateOf<WorkoutAttempt?>(null) }
    comparing?.let { target ->
        CompareAttemptsSheet(attempt = target, attempts = attempts, onDismiss = { comparing = null })
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .appGround()
            .verticalScroll(rememberScrollState()),
    ) {
        Header(
            template = template,
            pb5kSeconds = pb5kSeconds,
            origin = origin,
            history = history,
        )

        if (template.blocks.isNotEmpty()) {
            // The subtitle hint appears only when steps can actually be tapped.
            SectionBand("The plan", if (onTapStep != null) "tap a step to edit it" else null)
            Column(
                Modifier
                    .fillMaxWidth()
                    .appListBand()
                    .padding(horizontal = AppTheme.Spacing.md)
                    .padding(top = AppTheme.Spacing.micro, bottom = AppTheme.Spacing.xsPlus),
            ) {
                WorkoutPlanTable(template = template, pb5kSeconds = pb5kSeconds, onTapStep = onTapStep)
            }
        }

        if (onEdit != null) {
            AppButton(
                onClick = onEdit,
                variant = ButtonVariant.Secondary,
                modifier = Modifier
                    .padding(horizontal = AppTheme.Spacing.md)
                    .padding(top = AppTheme.Spacing.md),
                fullWidth = true,
            ) { WorkoutActionRowLabel("Edit", Lucide.Pencil) }
        }

        // historyCount returns null for every non-Loaded state and for an empty list, so the band
        // then has no subtitle.
        SectionBand("History", historyCount(history))
        Column(Modifier.fillMaxWidth().appSectionBody()) {
            // History only reports which attempt id to expand. openAttempt is updated here and fed
            // back, so the trend chart and the table stay in step. onOpenSession is wrapped so the
            // expanded view calls it with that attempt's own sessionId.
            History(
                history = history,
                template = template,
                pb5kSeconds = pb5kSeconds,
                expandedAttempt = openAttempt,
                onExpandAttempt = { openAttempt = it },
                attemptDetail = { attempt ->
                    AttemptDetailView(
                        attempt = attempt,
                        workoutTitle = template.title,
                        pb5kSeconds = gradingBenchmark(attempt, template.ergType, pb5kSeconds, benchmarkForErg),
                        onCompare = if (attempts.size > 1) ({ comparing = attempt }) else null,
                        onOpenSession = onOpenSession?.let { open -> { open(attempt.sessionId) } },
                        modifier = Modifier.padding(bottom = AppTheme.Spacing.sm),
                    )
                },
                onSignIn = onSignIn,
            )
        }

        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }
}

@Composable
private fun Header(
    template: WorkoutTemplate,
    pb5kSeconds: Int?,
    origin: String,
    history: WorkoutHistoryState,
) {
    // The xs bottom padding is added only when the description is null or empty; otherwise the
    // description text, with its own xs top padding, ends the column.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = AppTheme.Spacing.md, top = AppTheme.Spacing.md, end = AppTheme.Spacing.md)
            .padding(bottom = if (template.description.isNullOrEmpty()) AppTheme.Spacing.xs else 0.dp),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        WorkoutTitleLine(
            title = template.title,
            cost = template.estimateLabel(pb5kSeconds),
        )

        AppText(
            listOfNotNull(template.ergLabel, template.planCountLabel, if (origin == "Yours") "yours" else origin).joinToString(" · "),
            style = AppTheme.Typography.footnote,
            color = AppTheme.Palette.inkMuted,
        )

        if (template.blocks.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().padding(top = AppTheme.Spacing.micro),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
            ) {
                IntervalBarView(
                    template = template,
                    pb5kSeconds = pb5kSeconds,
                    height = AppTheme.Control.headerStrip,
                    channel = false,
                    gap = AppTheme.Control.workoutRowStripGap,
                )
                BarTimeScale(template, pb5kSeconds = pb5kSeconds)
            }
        }

        // The first attempt in the loaded list is treated as the most recent one and labelled
        // "last". Nothing is shown while history is not Loaded or has no attempts.
        val list = (history as? WorkoutHistoryState.Loaded)?.attempts.orEmpty()
        val last = list.firstOrNull()
        if (last != null) {
            val best = list.best(last)
            Column(
                Modifier
                    .padding(top = AppTheme.Spacing.sm)
                    .bleedToEdges(AppTheme.Spacing.md)
                    .appListBand(),
            ) {
                StandingRow("last", last, best, list)
                // A second "best" row appears only when a best attempt exists and it comes from a
                // different session than the last one. Otherwise the last row already carries the
                // "personal best" note.
                if (best != null && best.sessionId != last.sessionId) {
                    HairlineDivider()
                    StandingRow("best", best, null, list)
                }
            }
        }

        WorkoutDescriptionText(
            text = template.description,
            modifier = Modifier.padding(top = AppTheme.Spacing.xs),
        )
    }
}

@Composable
private fun StandingRow(label: String, attempt: WorkoutAttempt, best: WorkoutAttempt?, attempts: List<WorkoutAttempt>) {
    // A delta is only computed against a different session. The "best" row passes best = null, so
    // it never shows one.
    val delta = best
        ?.takeIf { it.sessionId != attempt.sessionId }
        ?.let { AttemptDelta.of(attempt.metric, it.scored, attempt.scored) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed label width keeps the score column aligned between the "last" and "best" rows.
        AppText(
            label.uppercase(),
            modifier = Modifier
                .width(AppTheme.Control.standingLabel)
                .alignByBaseline(),
            style = AppTheme.Typography.sectionLabel,
            color = AppTheme.Palette.inkFaint,
        )
        Column(
            Modifier
                .weight(1f)
                .alignByBaseline(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            ) {
                AppText(
                    scoreText(attempt),
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum"),
                )
                if (delta != null) {
                    AppText(
                        delta.text,
                        modifier = Modifier.alignByBaseline(),
                        style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
                        color = when (delta.better) {
                            true -> AppTheme.Palette.diffGood
                            false -> AppTheme.Palette.diffBad
                            else -> AppTheme.Palette.textSecondary
                        },
                    )
                } else if (best?.sessionId == attempt.sessionId && label == "last") {
                    AppText(
                        "personal best",
                        modifier = Modifier.alignByBaseline(),
                        style = AppTheme.Typography.caption,
                        color = AppTheme.Palette.textSecondary,
                    )
                }
            }
            AppText(
                standingFigures(attempt, attempts),
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.inkFaint,
                maxLines = 1,
                modifier = Modifier.alpha(0.8f),
            )
        }
        // Dates are formatted in the attempt's own recorded timezone, not the device's.
        AppText(
            SessionTime.date(attempt.startedAt, attempt.timezone),
            modifier = Modifier.alignByBaseline(),
            style = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum"),
            color = AppTheme.Palette.inkMuted,
        )
    }
}

/**
 * Joins the available figures with " · ": average pace, average heart rate, a completion note and
 * a rank. Any figure whose value is missing is simply left out.
 */
private fun standingFigures(attempt: WorkoutAttempt, attempts: List<WorkoutAttempt>): String {
    val parts = buildList {
        attempt.avgPace?.let { add(PaceMath.formatTenths(it)) }
        attempt.avgHr?.let { add("$it ♥") }
        // Completion at or above 0.995 counts as finished and adds nothing. For example, 0.98 adds
        // a "… done" note, while 0.996 does not.
        attempt.completion?.takeIf { it < 0.995 }?.let { add("${CompletionDisplay.string(it)} done") }
        val sameErg = attempts.filter { it.ergType == attempt.ergType }
        val mine = attempt.scored
        // Rank is shown only for the first (latest) attempt in the list, when there are at least
        // two attempts on the same erg type and this attempt has a score.
        if (attempts.firstOrNull()?.sessionId == attempt.sessionId && sameErg.size > 1 && mine != null) {
            // Counts same-erg attempts that beat this one. For "time", lower is better; for any
            // other metric, higher is better. The attempt never beats itself. A missing score
            // becomes infinitely bad, so it never counts as better. Example: times 400, 395 and
            // 410 with mine = 410 gives better = 2, so the rank is 3 of 3.
            val better = sameErg.count { other ->
                val score = other.scored
                if (other.metric == "time") (score ?: Double.POSITIVE_INFINITY) < mine
                else (score ?: Double.NEGATIVE_INFINITY) > mine
            }
            val rank = better + 1
            add("${CompletionDisplay.ordinal(rank)} of ${sameErg.size} attempts")
        }
    }
    return parts.joinToString(" · ")
}

/**
 * Time and distance show value, falling back to 0.0 when it is missing. Any other metric is shown
 * as power.
 */
private fun scoreText(attempt: WorkoutAttempt): String = when (attempt.metric) {
    "time" -> LiveFormat.hms(attempt.value ?: 0.0)
    "distance" -> DistanceDisplay.string(attempt.value ?: 0.0)
    else -> {
        // smartAvgWatt takes precedence. Otherwise value is rounded to an Int, and when both are
        // missing the text is "—".
        val watts = attempt.smartAvgWatt ?: attempt.value?.let { Rounding.halfAwayFromZeroToInt(it) }
        watts?.let { PowerDisplay.string(it) } ?: "—"
    }
}

/**
 * The comparable score: smartAvgWatt for power attempts that have it, otherwise value, which may
 * be null. Deltas and ranks use it, so they agree with the power shown by scoreText.
 */
private val WorkoutAttempt.scored: Double?
    get() = if (metric == "power" && smartAvgWatt != null) smartAvgWatt?.toDouble() else value

// Measures the content `bleed` wider on each side and shifts it left, so it spans the parent's horizontal padding.
private fun Modifier.bleedToEdges(bleed: Dp): Modifier = layout { measurable, constraints ->
    val bleedPx = bleed.roundToPx()
    // Forces the child to exactly maxWidth + 2 × bleed. For example, maxWidth 300 px with bleed 16
    // px measures 332 px. This expects a bounded maxWidth, as inside the header's fillMaxWidth
    // column.
    val placeable = measurable.measure(
        constraints.copy(
            minWidth = constraints.maxWidth + bleedPx * 2,
            maxWidth = constraints.maxWidth + bleedPx * 2,
        ),
    )
    // The reported width stays at maxWidth, so the parent's layout is unchanged. Placing the child
    // at −bleed makes it overhang by bleed on both sides.
    layout(constraints.maxWidth, placeable.height) {
        placeable.place(-bleedPx, 0)
    }
}

/**
 * Overflow menu for a workout. Each entry appears only when its handler is non-null; Import also
 * needs signedIn, and Delete gets a divider above it.
 */
@Composable
fun WorkoutMoreMenu(
    signedIn: Boolean,
    onEdit: (() -> Unit)?,
    onDuplicate: (() -> Unit)?,
    onImportPast: (() -> Unit)?,
    onShare: (() -> Unit)?,
    onDelete: (() -> Unit)?,
) {
    // Open state is local to this menu, and is not keyed, so it persists across recompositions of
    // the same call site.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        AppBarButton(
            icon = Lucide.Ellipsis,
            label = "More",
            onClick = { open = true },
        )
        AppDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            WorkoutMoreMenuItem(open = { open = it }, title = "Edit", icon = Lucide.Pencil, action = onEdit)
            WorkoutMoreMenuItem(open = { open = it }, title = "Duplicate", icon = Lucide.Copy, action = onDuplicate)
            if (signedIn) {
                WorkoutMoreMenuItem(open = { open = it }, title = "Import past results from Concept2", icon = Lucide.Download, action = onImportPast)
            }
            WorkoutMoreMenuItem(open = { open = it }, title = "Share a link", icon = Lucide.Share, action = onShare)
            if (onDelete != null) {
                HairlineDivider(AppTheme.Palette.separator)
                WorkoutMoreMenuItem(open = { open = it }, title = "Delete", icon = Lucide.Trash, action = onDelete, destructive = true)
            }
        }
    }
}

@Composable
private fun WorkoutMoreMenuItem(
    open: (Boolean) -> Unit,
    title: String,
    icon: ImageVector,
    action: (() -> Unit)?,
    destructive: Boolean = false,
) {
    // A null action renders nothing, so callers can pass optional handlers straight through.
    if (action == null) return
    WorkoutActionRowLabel(
        title,
        icon,
        Modifier
            .appPress(AppPress.Row, onClick = { open(false); action() })
            .padding(horizontal = AppTheme.Spacing.md),
        destructive = destructive,
    )
}

/**
 * Builds the History subtitle. For example, 1 attempt gives "1 attempt" and 3 give "3 attempts".
 * When AttemptsTable.loneVersion returns a value, " · all " plus that value is appended.
 */
private fun historyCount(history: WorkoutHistoryState): String? {
    val list = (history as? WorkoutHistoryState.Loaded)?.attempts ?: return null
    val n = list.size
    if (n == 0) return null
    val base = "$n attempt${if (n == 1) "" else "s"}"
    return AttemptsTable.loneVersion(list)?.let { "$base · all $it" } ?: base
}

@Composable
private fun History(
    history: WorkoutHistoryState,
    template: WorkoutTemplate,
    pb5kSeconds: Int?,
    expandedAttempt: String?,
    onExpandAttempt: (String?) -> Unit,
    attemptDetail: @Composable (WorkoutAttempt) -> Unit,
    onSignIn: (() -> Unit)?,
) {
    // Exhaustive over the history states: a loading placeholder, a sign-in prompt, the failure
    // message, or the loaded chart and table.
    when (history) {
        WorkoutHistoryState.Loading -> LoadingRows()
        WorkoutHistoryState.NeedsSignIn -> SignInPrompt("Sign in to track your attempts, PBs and leaderboard for this workout.", onSignIn)
        is WorkoutHistoryState.Failed -> AppText(history.message, modifier = Modifier.fillMaxWidth(), style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary)
        is WorkoutHistoryState.Loaded -> {
            if (history.attempts.isNotEmpty()) {
                // Uses the version of the attempt flagged isCurrent, falling back to an empty
                // string when none is flagged. attemptTrend receives it together with the full
                // list.
                val current = history.attempts.firstOrNull { it.isCurrent }?.version.orEmpty()
                // The chart's selection and the table's expansion share one id and one setter, so
                // selecting an attempt in either one expands the same attempt.
                AttemptTrendChart(
                    trend = attemptTrend(history.attempts, current),
                    format = attemptTrendFormat,
                    tickFormat = attemptTrendTickFormat,
                    selected = expandedAttempt,
                    onSelect = onExpandAttempt,
                )
                // The metric comes from the template through WorkoutScoring, not from each
                // attempt. The table also gets the template's erg type alongside the attempts.
                AttemptsTableView(
                    attempts = history.attempts,
                    metric = WorkoutScoring.metric(template),
                    pb5kSeconds = pb5kSeconds,
                    expanded = expandedAttempt,
                    onExpand = onExpandAttempt,
                    expansion = attemptDetail,
                    workoutErgType = template.ergType,
                )
            } else {
                // Shown for a loaded but empty history, which is different from the signed-out
                // prompt.
                AppText("No attempts yet. Sessions you complete for this workout will show up here.", style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary)
            }
        }
    }
}
