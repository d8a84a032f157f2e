package app.zenmerex.android.ui.builder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.BlockMove
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.IntervalKind
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.WorkoutDescription
import app.zenmerex.android.domain.WorkoutEstimate
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.importing.LogbookDestinationSection
import app.zenmerex.android.ui.importing.LogbookImportContext
import app.zenmerex.android.ui.importing.LogbookSessionsSection
import app.zenmerex.android.ui.importing.seedOpen
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppMenuChip
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.BarTimeScale
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.HistoryPreview
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.PastResultsList
import app.zenmerex.android.ui.shared.RepeatBracket
import app.zenmerex.android.ui.shared.ScreenHeaderRow
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.buttonLabelStyle
import app.zenmerex.android.ui.shared.needsStackedLayout
import app.zenmerex.android.ui.shared.pointSize
import com.composables.icons.lucide.Book
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.CopyPlus
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.ScanText
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * The workout editor: title, description, erg, facts and bar, the steps in their groups and
 * repeats with warm-up and cool-down, and the warnings. It edits its own copy of [initial] and
 * hands the edited template to [onSave].
 *
 * Outside an import it shows its own Cancel / Save header and, when [onDelete] is given, a
 * "Delete workout" button. Under an import ([isImport]) the caller draws the header; the editor
 * adds the import banner, the duplicate notice, the Logbook destination and sessions
 * ([importContext]) or the past results to bring along ([historyPreview]), and a save button
 * at the foot whose title says what saving brings in. [savingMessage] shows on that button
 * while a save runs.
 */
@Composable
fun BuilderView(
    initial: WorkoutTemplate,
    onSave: (WorkoutTemplate) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    pb5kSeconds: Int? = null,
    display: MetricDisplay = MetricDisplay.Power,
    isImport: Boolean = false,
    importSource: ImportSource? = null,
    concept2Notes: List<String> = emptyList(),
    unreadableTargets: Int = 0,
    evidenceMetricCount: Int? = null,
    importContext: LogbookImportContext? = null,
    onDestinationChange: (LogbookImportContext.Destination) -> Unit = {},
    onToggleMerge: (String) -> Unit = {},
    historyPreview: HistoryPreview? = null,
    existingWorkout: ExistingWorkoutNotice? = null,
    loadingHistory: Boolean = false,
    selectedHistoryIds: Set<Int> = emptySet(),
    onSelectedHistoryIdsChange: (Set<Int>) -> Unit = {},
    savingMessage: String? = null,
    onDelete: (() -> Unit)? = null,
) {
    // Keyed on the template id, so opening another workout starts from that one.
    var draft by remember(initial.id) { mutableStateOf(initial) }
    // The one step whose inline editor is open; toggling the open step closes it.
    var openStep by remember(initial.id) { mutableStateOf<UUID?>(null) }
    val onDraftChange: (WorkoutTemplate) -> Unit = { draft = it }
    val onToggleEntry: (UUID) -> Unit = { id -> openStep = if (openStep == id) null else id }
    val title = saveTitle(
        importContext, importSource ?: ImportSource.Screenshot, evidenceMetricCount,
        isImport, loadingHistory, existingWorkout, selectedHistoryIds,
    )
    val canSave = !saveDisabled(importContext, draft, isImport, loadingHistory) && savingMessage == null

    BackHandler(onBack = onCancel)
    Column(modifier.fillMaxSize()) {
        if (!isImport) {
            ScreenHeaderRow(
                leading = { AppBarButton(word = "Cancel", onClick = onCancel) },
                trailing = {
                    AppBarButton(word = title, onClick = { onSave(draft) }, enabled = canSave)
                },
            )
        }
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            importSource?.let { ImportBanner(draft, it, concept2Notes, unreadableTargets) }
            existingWorkout?.let { DuplicateNotice(it) }
            Header(draft, pb5kSeconds, onDraftChange)
            IntervalsSection(draft, pb5kSeconds, display, openStep, onDraftChange, onToggleEntry)
            importContext?.let { context ->
                LogbookDestinationSection(context, onChoose = onDestinationChange, onToggleMerge = onToggleMerge)
                // Only a lone session starts open; taps open and close the others.
                var open by remember(context.claimed) { mutableStateOf(seedOpen(context.claimed)) }
                LogbookSessionsSection(
                    context.claimed,
                    open = open,
                    onToggle = { id -> open = if (id in open) open - id else open + id },
                )
            }
            // Past results are offered only while a preview is loading or loaded.
            if (isImport && importContext == null && (loadingHistory || historyPreview != null)) {
                SectionBand(
                    title = "Past results",
                    detail = pastResultsDetail(historyPreview, loadingHistory, selectedHistoryIds),
                )
                PastResultsList(
                    preview = historyPreview,
                    isLoading = loadingHistory,
                    picked = selectedHistoryIds,
                    onPickedChange = onSelectedHistoryIdsChange,
                    modifier = Modifier.appSectionBody(),
                )
            }
            if (isImport) {
                ImportSaveButton(title, canSave, savingMessage) { onSave(draft) }
            }
            onDelete?.let { delete ->
                Box(Modifier.fillMaxWidth().appSectionBody()) {
                    AppButton(
                        onClick = delete,
                        variant = ButtonVariant.Secondary,
                        fullWidth = true,
                        content = ComposableSingletonsBuilderView.deleteWorkoutButtonContent,
                    )
                }
            }
            Spacer(Modifier.height(AppTheme.Spacing.lg))
        }
    }
}

// Top-level helpers of the builder screen: the import banner and the import
// summary text.

@Composable
private fun ImportBanner(
    draft: WorkoutTemplate,
    source: ImportSource,
    notes: List<String>,
    unreadableTargets: Int
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.Palette.warning.copy(alpha = AppTheme.Control.noticeWash))
            .padding(
                horizontal = AppTheme.Spacing.md,
                vertical = AppTheme.Spacing.sm
            ),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.Top
        ) {
            // Any source other than Logbook gets the screenshot icon and title.
            AppIcon(
                if (source == ImportSource.Logbook) Lucide.Book else Lucide.ScanText,
                null,
                tint = AppTheme.Palette.warning,
                font = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold)
            )
            AppText(
                text = if (source == ImportSource.Logbook) "Built from your Logbook — please review"
                       else "Imported from a screenshot — please review",
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.warning
            )
        }
        AppText(
            text = importSummary(draft, source, unreadableTargets),
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary
        )
        // Each note becomes its own bulleted caption line; an empty list adds nothing.
        notes.forEach { note ->
            AppText(
                text = "• $note",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary
            )
        }
    }
}

fun importSummary(
    draft: WorkoutTemplate,
    source: ImportSource,
    unreadableTargets: Int
): String {
    // Logbook imports return fixed text without looking at draft or unreadableTargets.
    if (source == ImportSource.Logbook) {
        return "Intervals and rests are what the erg recorded. Targets are " +
            "proposed from what you rowed, not read from Concept2 — the " +
            "Logbook stores none."
    }
    // Only Work intervals are counted, rests excluded; for example work = 1 gives "1 work step was
    // read.", and 3 gives "3 work steps were read."
    val work = draft.flattenedIntervals().count { it.kind == IntervalKind.Work }
    val read = "$work work ${if (work == 1) "step was" else "steps were"} read."
    // Unreadable targets take precedence, so the missing-target count below is reported only when
    // this is zero; a draft with both shows only this message.
    if (unreadableTargets > 0) {
        // Verbs agree with the count, so 2 gives "2 have a target the app could not make out; they
        // are grey below and on the bar."
        val noun = if (unreadableTargets == 1) "has" else "have"
        val pitch = if (unreadableTargets == 1) "it is" else "they are"
        return "$read $unreadableTargets $noun a target the app could not " +
            "make out; $pitch grey below and on the bar."
    }
    // work steps written with no target are reported as grey, like unreadable ones
    val missing = draft.flattenedIntervals().count {
        it.kind == IntervalKind.Work && it.target == null
    }
    if (missing > 0) {
        val noun = if (missing == 1) "was" else "were"
        val pitch = if (missing == 1) "is" else "are"
        return "$read $missing $noun written with no target, and $pitch grey " +
            "below and on the bar — check the numbers match the screenshot."
    }
    // Reached only when no target was unreadable or missing.
    return "$read Every one of them has a target — check the numbers match " +
        "the screenshot."
}

// MARK: - Duplicate notice
//
// Non-blocking: saving makes a second workout whose history starts empty
// instead of adding to the existing one, so name the existing workout and
// how often it was rowed.

private val DUPLICATE_WASH: Float =
    app.zenmerex.android.ui.shared.AppTheme.Control.factWash

@Composable
private fun DuplicateNotice(existing: ExistingWorkoutNotice) {
    // One accent tints the wash, icon and both texts; the caption only lowers its alpha.
    val accent = app.zenmerex.android.ui.shared.AppTheme.Palette.accent
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(accent.copy(alpha = DUPLICATE_WASH))
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        ) {
            AppIcon(Lucide.Copy, null, tint = accent,
                font = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
            // The title sits in curly quotes.
            AppText("You already have \u201c${existing.title}\u201d",
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = accent)
        }
        // existingDetail always ends with a period, so the appended sentence opens with a space to
        // read as a second sentence.
        AppText(
            existingDetail(existing) +
                " Saving makes a second workout — its history starts empty.",
            style = AppTheme.Typography.caption,
            color = accent.copy(alpha = AppTheme.Control.hierarchicalSecondary),
        )
    }
}

/**
 * Zero or negative attempts both read "Not rowed yet.", so a count never prints as "Rowed 0
 * times". Otherwise 1 gives "Rowed 1 time." and 3 with a lastRowed value gives "Rowed 3 times,
 * last on <lastRowed>."
 */
fun existingDetail(e: ExistingWorkoutNotice): String {
    if (e.attempts <= 0) return "Not rowed yet."
    val rowed = "Rowed ${e.attempts} time${if (e.attempts == 1) "" else "s"}"
    val last = e.lastRowed
    return if (last != null) "$rowed, last on $last." else "$rowed."
}

// MARK: - Workout preview graph

@Composable
private fun TitleField(draft: WorkoutTemplate, onDraftChange: (WorkoutTemplate) -> Unit) {
    // Keyed on draft.id so switching templates discards the local text.
    var titleText by remember(draft.id) { mutableStateOf(draft.title) }
    // Pick up title changes coming from outside the field
    LaunchedEffect(draft.title) {
        if (draft.title != titleText) titleText = draft.title
    }
    // Lets the delayed effect read the newest draft without restarting when other fields change,
    // so the copy below keeps those edits.
    val latestDraft = rememberUpdatedState(draft)
    // Debounce edits before pushing them into the draft
    LaunchedEffect(titleText) {
        // Each keystroke changes titleText, which cancels this effect and restarts the 300 ms
        // wait, so only a pause in typing reaches onDraftChange.
        delay(300)
        // An outside title change syncs titleText first, so this finds them equal and sends
        // nothing back.
        if (latestDraft.value.title != titleText) {
            onDraftChange(latestDraft.value.copy(title = titleText))
        }
    }
    BasicTextField(
        value = titleText,
        onValueChange = { titleText = it },
        textStyle = AppTheme.Typography.pageTitle.copy(color = AppTheme.Palette.textPrimary),
        cursorBrush = SolidColor(AppTheme.Palette.accent),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                if (titleText.isEmpty()) {
                    AppText(
                        text = "Workout name",
                        style = AppTheme.Typography.pageTitle,
                        color = AppTheme.Palette.textTertiary
                    )
                }
                inner()
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Workout name" }
    )
}

// Header section of the builder screen: the title and description fields, the interval
// bar with its time scale, the chip row, and any warnings for the draft.
@Composable
private fun Header(
    draft: WorkoutTemplate,
    pb5kSeconds: Int?,
    onDraftChange: (WorkoutTemplate) -> Unit,
) {
    // Depends on the current screen density, so it is re-read when density changes. Only the chip
    // row uses it.
    val stacked = LocalDensity.current.needsStackedLayout
    Column(
        modifier = Modifier.fillMaxWidth().padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        ) {
            TitleField(draft, onDraftChange)
            HairlineDivider(color = AppTheme.Palette.containerBorder)
            DescriptionField(draft, onDraftChange)
            HairlineDivider(color = AppTheme.Palette.containerBorder)
        }
        // Interval bar + time scale (only when blocks exist).
        if (draft.blocks.isNotEmpty()) {
            IntervalBarView(
                template = draft,
                pb5kSeconds = pb5kSeconds,
                modifier = Modifier.padding(top = AppTheme.Spacing.xs),
                height = AppTheme.Control.headerStrip,
                gap = AppTheme.Control.workoutRowStripGap,
            )
            // Gets the same draft and pb5kSeconds as the bar above, so both show the same inputs.
            BarTimeScale(template = draft, pb5kSeconds = pb5kSeconds)
        }
        ChipRow(draft, pb5kSeconds, stacked, onDraftChange)
        // Rebuilt from the draft on every recomposition, so edits passed through onDraftChange
        // update the warnings without separate state.
        val warnings = buildWarnings(draft)
        // With no warnings, no caption row is added. Otherwise they share one line, so two
        // warnings show as "⚠ first · second".
        if (warnings.isNotEmpty()) {
            AppText(
                text = "⚠ " + warnings.joinToString(" · "),
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.error,
            )
        }
    }
}

// Lays out the workout facts chip and the erg type menu, either stacked in a column or side by side in a row.
@Composable
private fun ChipRow(draft: WorkoutTemplate, pb5kSeconds: Int?, stacked: Boolean, onDraftChange: (WorkoutTemplate) -> Unit) {
    // Built once so both layouts place the same menu.
    val menu: @Composable () -> Unit = {
        Box(Modifier.releasesKeyboard()) {
            // The chip shows draft.ergLabel, which follows the picked type.
            AppMenuChip(ErgType.entries, { it.label }, draft.ergType, { onDraftChange(draft.copy(ergType = it)) }, accessibilityName = "Erg", chipLabel = draft.ergLabel)
        }
    }
    if (stacked) {
        Column(Modifier.fillMaxWidth()) { FactChip(builderFacts(draft, pb5kSeconds), stacked); menu() }
    } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the facts chip fill whatever width is left, so the menu keeps its
            // own size at the end of the row.
            Box(Modifier.weight(1f)) { FactChip(builderFacts(draft, pb5kSeconds), stacked) }
            Spacer(Modifier.width(AppTheme.Spacing.xs))
            menu()
        }
    }
}

@Composable
private fun BlockCluster(
    draft: WorkoutTemplate,
    block: Block,
    pb5kSeconds: Int?,
    display: MetricDisplay,
    openStep: UUID?,
    onDraftChange: (WorkoutTemplate) -> Unit,
    onToggleEntry: (UUID) -> Unit,
) {
    // Uses the same BlockMove rules and deltas as the move callbacks, where -1 is up and 1 is
    // down.
    val canUp = BlockMove.canMove(draft.blocks, block.id, delta = -1)
    val canDown = BlockMove.canMove(draft.blocks, block.id, delta = 1)

    // Each callback builds a new template from the draft captured here and passes it to
    // onDraftChange. A null from BlockMove.moved skips that call, so the draft is left as is.
    BlockClusterView(
        block = block,
        onBlockChange = { b -> onDraftChange(draft.replacing(block.id, b)) },
        pb5kSeconds = pb5kSeconds,
        onToggleEntry = onToggleEntry,
        onDeleteBlock = { onDraftChange(draft.copy(blocks = draft.blocks.filter { it.id != block.id })) },
        onDuplicate = { onDraftChange(draft.duplicating(block.id)) },
        onMoveUp = { BlockMove.moved(draft.blocks, block.id, delta = -1)?.let { onDraftChange(draft.copy(blocks = it)) } },
        onMoveDown = { BlockMove.moved(draft.blocks, block.id, delta = 1)?.let { onDraftChange(draft.copy(blocks = it)) } },
        restMode = draft.restMode,
        openEntry = openStep,
        display = display,
        canMoveUp = canUp,
        canMoveDown = canDown,
    )
}

// Wraps the card in a repeat bracket when it belongs to a repeated block.
@Composable
private fun TimelineRow(
    isRepeat: Boolean,
    followsRepeat: Boolean = false,
    modifier: Modifier = Modifier,
    card: @Composable () -> Unit,
) {
    // The top gap applies only to a row that follows a repeat. Every other row gets zero.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = if (followsRepeat) AppTheme.Spacing.tight else 0.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The card content is the same either way. Only the bracket wrapper differs.
        if (isRepeat) RepeatBracket { card() }
        else card()
    }
}

@Composable
private fun ImportSaveButton(
    title: String,
    enabled: Boolean,
    savingMessage: String?,
    onSave: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxWidth().appSectionBody(),
        contentAlignment = Alignment.TopStart
    ) {
        AppButton(
            onClick = onSave,
            variant = ButtonVariant.Primary,
            fullWidth = true,
            enabled = enabled
        ) {
            // A non-null savingMessage swaps the title for a spinner; enabled still comes from the
            // caller.
            if (savingMessage != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spinner(
                        color = AppTheme.Palette.onInk,
                        size = AppTheme.Typography.subheadline.pointSize(LocalDensity.current)
                    )
                    AppText(savingMessage, style = buttonLabelStyle)
                }
            } else {
                AppText(title, style = buttonLabelStyle)
            }
        }
    }
}

/** A tap anywhere on the element first clears focus, closing the keyboard; the tap itself
 *  still reaches the element. */
private fun Modifier.releasesKeyboard(): Modifier = composed {
    val focus = LocalFocusManager.current
    pointerInput(focus) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            focus.clearFocus()
        }
    }
}

/**
 * Button title. A logbook context supplies its own action title; a logbook source names how many sessions get
 * imported ("Save & import 60 sessions"); an import flow names which past sessions are included
 * ("Save workout + 12 past sessions", nothing ticked is just a plain save).
 */
fun saveTitle(
    logbook: LogbookImportContext?,
    source: ImportSource,
    importSessionCount: Int?,
    isImport: Boolean,
    pastResultsLoading: Boolean,
    existing: ExistingWorkoutNotice?,
    picked: Set<Int>
): String {
    // A logbook context overrides every other input, including source == Logbook and the import
    // flow.
    logbook?.let { return it.actionTitle }
    if (source == ImportSource.Logbook) {
        // A null count is treated as 0, which gives the plain "Save workout".
        val n = importSessionCount ?: 0
        return if (n <= 0) "Save workout" else "Save & import $n session${if (n == 1) "" else "s"}"
    }
    // While past results load, this branch is skipped and the title falls back to "Save".
    if (isImport && !pastResultsLoading) {
        // With an existing workout and 3 picked, this reads "Save a new workout + 3 past
        // sessions".
        val noun = if (existing != null) "a new workout" else "workout"
        val n = picked.size
        return if (n == 0) "Save $noun" else "Save $noun + $n past ${if (n == 1) "session" else "sessions"}"
    }
    return "Save"
}

/**
 * Gate. Gates on an empty title, and — only under an import flow — on the past-results preview still loading.
 * A logbook import whose destination is not new is never gated.
 */
fun saveDisabled(
    logbook: LogbookImportContext?,
    draft: WorkoutTemplate,
    isImport: Boolean,
    pastResultsLoading: Boolean
): Boolean {
    // An existing logbook destination is never disabled, even with a blank title or while past
    // results load.
    if (logbook != null && !logbook.destination.isNew) return false
    return draft.title.trim().isEmpty() || (isImport && pastResultsLoading)
}

/** "N of M" while the past-results preview is known, else null. */
private fun pastResultsDetail(
    preview: HistoryPreview?,
    isLoading: Boolean,
    picked: Set<Int>
): String? {
    // Returns null instead of "0 of 0" when the preview has no results.
    if (preview == null || isLoading || preview.results.isEmpty()) return null
    return "${picked.size} of ${preview.results.size}"
}

/** Total entry count across all blocks, e.g. "12 steps". */
fun stepCountLabel(draft: WorkoutTemplate): String {
    val n = draft.blocks.sumOf { it.totalEntryCount }
    return "$n step${if (n == 1) "" else "s"}"
}

/** True for a main block that repeats more than once. */
private fun isRepeat(block: Block): Boolean = block.role == SegmentRole.Main && block.repeatCount > 1

/** "N interval(s)" from the draft's main interval count. */
fun intervalCountLabel(draft: WorkoutTemplate): String {
    val n = draft.mainIntervalCount
    return "$n interval${if (n == 1) "" else "s"}"
}

/**
 * Quiet explanations for odd-but-allowed states: an empty group and a zero-length step, each listed once.
 * Open-ended steps are never flagged.
 */
fun buildWarnings(draft: WorkoutTemplate): List<String> {
    val out = mutableListOf<String>()
    for (b in draft.blocks) {
        if (b.entries.isEmpty()) {
            // Each warning text is added at most once, however many blocks or steps trigger it.
            if (!out.contains("empty group")) out.add("empty group")
            continue
        }
        for (e in b.entries) {
            // Seconds and meters share one zero check, so Time(0) and Distance(0) both raise the
            // same warning.
            val micro = when (val d = e.duration) {
                is Duration.Time -> d.seconds
                is Duration.Distance -> d.meters
                // This continue skips to the next entry, so open-ended steps never count as
                // zero-length.
                Duration.Open -> continue
            }
            if (micro <= 0 && !out.contains("0-duration step")) out.add("0-duration step")
        }
    }
    return out
}

private fun addOptions(draft: WorkoutTemplate): List<AddChoice> {
    val out = mutableListOf(AddChoice.Work, AddChoice.Rest)
    // Warm-up and cool-down are offered only while no block has that role; Work and Rest are
    // always offered.
    if (draft.blocks.none { it.role == SegmentRole.Warmup }) out.add(AddChoice.Warmup)
    if (draft.blocks.none { it.role == SegmentRole.Cooldown }) out.add(AddChoice.Cooldown)
    return out
}

/**
 * Appends the chosen piece: a 500 m work or a 30 s rest goes into the main set, a warm-up or cool-down
 * becomes its own segment.
 */
private fun add(
    draft: WorkoutTemplate,
    choice: AddChoice,
    onDraftChange: (WorkoutTemplate) -> Unit,
    onToggleEntry: (UUID) -> Unit
) {
    when (choice) {
        // Each added entry gets a fresh UUID, so repeated adds never share an id.
        AddChoice.Work -> appendMain(draft, BlockEntry.Work(UUID.randomUUID(), null, Duration.Distance(500)), onDraftChange, onToggleEntry)
        AddChoice.Rest -> appendMain(draft, BlockEntry.Rest(UUID.randomUUID(), Duration.Time(30)), onDraftChange, onToggleEntry)
        AddChoice.Warmup -> appendSegment(draft, SegmentRole.Warmup, onDraftChange, onToggleEntry)
        AddChoice.Cooldown -> appendSegment(draft, SegmentRole.Cooldown, onDraftChange, onToggleEntry)
    }
}

// Top-level helpers of the builder view that add a block or segment to a workout template,
// and that replace or duplicate an existing block in it.

/** Adds a work entry as a new single-entry block and toggles its entry. The block is inserted
 * before the existing cooldown so new work lands in the main set, not after the cool-down; with
 * no cooldown it is appended at the end. */
private fun appendMain(
    draft: WorkoutTemplate,
    entry: BlockEntry,
    onDraftChange: (WorkoutTemplate) -> Unit,
    onToggleEntry: (UUID) -> Unit
) {
    val cooldownIndex = draft.blocks.indexOfFirst { it.role == SegmentRole.Cooldown }
    // indexOfFirst gives -1 when no block is a cooldown, so append; with several cooldowns, insert
    // before the first.
    val insertAt = if (cooldownIndex < 0) draft.blocks.size else cooldownIndex
    val blocks = draft.blocks.toMutableList().apply {
        add(insertAt, Block(UUID.randomUUID(), repeatCount = 1, entries = listOf(entry)))
    }
    onDraftChange(draft.copy(blocks = blocks))
    // The toggled id is the new entry's, sent after the draft holding it.
    onToggleEntry(entry.id)
}

/** Adds a new segment block (warmup/cooldown) holding one five-minute work entry, and toggles
 * its entry. A warmup is pre-pended so it leads the list; any other segment is appended last. */
private fun appendSegment(
    draft: WorkoutTemplate,
    role: SegmentRole,
    onDraftChange: (WorkoutTemplate) -> Unit,
    onToggleEntry: (UUID) -> Unit
) {
    val entry = BlockEntry.Work(
        id = UUID.randomUUID(),
        target = null,
        duration = Duration.Time(300)
    )
    val block = Block(
        id = UUID.randomUUID(),
        repeatCount = 1,
        entries = listOf(entry),
        role = role
    )
    val blocks = draft.blocks.toMutableList()
    // A new warmup goes at index 0, ahead of any existing warmup.
    if (role == SegmentRole.Warmup) blocks.add(0, block) else blocks.add(block)
    onDraftChange(draft.copy(blocks = blocks))
    onToggleEntry(entry.id)
}

/** Returns a draft with the block that has [id] replaced by [block]. */
private fun WorkoutTemplate.replacing(id: UUID, block: Block): WorkoutTemplate = copy(
    blocks = blocks.map { if (it.id == id) block else it }
)

/** Returns a draft with the block that has [id] duplicated, the copy inserted immediately after the
 * original. Entry ids are regenerated so every entry — and the copied block — is uniquely keyed. */
private fun WorkoutTemplate.duplicating(id: UUID): WorkoutTemplate {
    val index = blocks.indexOfFirst { it.id == id }
    // An unknown id leaves the draft unchanged.
    if (index < 0) return this
    val source = blocks[index]
    val clone = Block(
        id = UUID.randomUUID(),
        repeatCount = source.repeatCount,
        entries = source.entries.map { entry ->
            when (entry) {
                is BlockEntry.Work -> BlockEntry.Work(UUID.randomUUID(), entry.target, entry.duration)
                is BlockEntry.Rest -> BlockEntry.Rest(UUID.randomUUID(), entry.duration)
            }
        },
        role = source.role
    )
    // Inserting at index + 1 keeps the clone directly after its source, e.g. duplicating index 2
    // puts the clone at 3.
    return copy(blocks = blocks.toMutableList().apply { add(index + 1, clone) })
}

// Debounced commit: after 300ms without typing the saved form of the text is
// passed to onDraftChange. When the draft's description changes from outside,
// the local text is re-seeded from it unless it already matches.
@Composable
@Suppress("ComposeContentEmitterReturningValues")
private fun DescriptionField(draft: WorkoutTemplate, onDraftChange: (WorkoutTemplate) -> Unit) {
   // Keyed on draft.id so switching templates starts from that template's description.
   var text by remember(draft.id) { mutableStateOf(draft.description ?: "") }
   LaunchedEffect(draft.description) {
      // Compares the saved form, not the raw text, so our own commit coming back does not reset
      // what is being typed.
      if (WorkoutDescription.forSaving(text) != draft.description) { text = draft.description ?: "" }
   }
   // Read through rememberUpdatedState so the delayed commit copies the current draft; otherwise
   // edits to other fields made during the wait would be lost.
   val latest by rememberUpdatedState(draft)
   // Keyed on text, so each keystroke cancels the pending delay and only the last pause commits.
   LaunchedEffect(text) {
      delay(300)
      val saved = WorkoutDescription.forSaving(text)
      // Skipped when nothing changed, so a pause without edits sends no update.
      if (latest.description != saved) onDraftChange(latest.copy(description = saved))
   }
   BasicTextField(
      value = text,
      onValueChange = { text = WorkoutDescription.capped(it) },
      textStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textSecondary),
      cursorBrush = SolidColor(AppTheme.Palette.accent),
      modifier = Modifier
         .fillMaxWidth()
         .padding(top = AppTheme.Spacing.xs)
         .semantics { contentDescription = "Description" },
      decorationBox = { inner ->
         Box(contentAlignment = Alignment.TopStart) {
            if (text.isEmpty()) {
               AppText(
                  "Description (optional)", style = AppTheme.Typography.body,
                  color = AppTheme.Palette.textTertiary,
               )
            }
            inner()
         }
      },
   )
}

/** Plain-text fact line for an in-progress draft (≈ minutes · interval count). */
fun builderFacts(draft: WorkoutTemplate, pb5kSeconds: Int?): String {
    val estimate = WorkoutEstimate.minutes(draft, pb5kSeconds)?.let { "≈ $it min" }
    // Null parts are dropped, so a missing estimate leaves only the count; if both are null the
    // result is empty.
    return listOfNotNull(estimate, intervalCountLabel(draft)).joinToString(" \u00b7 ")
}

/** A caption chip at least a tap target tall; stacked text wraps, otherwise it stays on one line. */
@Composable
private fun FactChip(text: String, stacked: Boolean) {
    Box(
        Modifier.defaultMinSize(minHeight = AppTheme.ControlHeight.tap),
        contentAlignment = Alignment.Center,
    ) {
        AppText(
            text,
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
            maxLines = if (stacked) Int.MAX_VALUE else 1,
            softWrap = stacked,
        )
    }
}

// MARK: - Intervals

/** The editable interval list, with the cooldown drawn after the add row. */
@Composable
private fun IntervalsSection(
    draft: WorkoutTemplate,
    pb5kSeconds: Int?,
    display: MetricDisplay,
    openStep: UUID?,
    onDraftChange: (WorkoutTemplate) -> Unit,
    onToggleEntry: (UUID) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().appSectionBody(horizontal = AppTheme.Control.planRowLeading),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        // The add row below still renders, so the prompt has something to point at.
        if (draft.blocks.isEmpty()) {
            EmptyStateView(
                icon = Lucide.CopyPlus,
                title = "No intervals yet",
                message = "Tap Add step to begin.",
                compact = true,
                modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.lg, horizontal = AppTheme.Spacing.md),
            )
        }

        draft.blocks.forEachIndexed { idx, block ->
            if (block.role != SegmentRole.Cooldown) {
                // At index 0 this is null, so the first block never follows a repeat.
                val prev = draft.blocks.getOrNull(idx - 1)
                // Keying by block id keeps each cluster's composition state with its block when
                // blocks are reordered or removed.
                key(block.id) {
                    // A cooldown neighbour never counts as a repeat to follow, because the
                    // cooldown is drawn separately below the add row.
                    TimelineRow(isRepeat = isRepeat(block), followsRepeat = prev != null && prev.role != SegmentRole.Cooldown && isRepeat(prev), modifier = Modifier.animatesPlacement()) {
                        BlockCluster(draft, block, pb5kSeconds, display, openStep, onDraftChange, onToggleEntry)
                    }
                }
            }
        }

        // The add affordance, offering the steps the draft allows.
        TimelineRow(isRepeat = false) {
            // Remembered against the draft and both callbacks, so the row receives the same lambda
            // until one of them changes.
            val addStep = remember(draft, onDraftChange, onToggleEntry) {
                { choice: AddChoice -> add(draft, choice, onDraftChange, onToggleEntry) }
            }
            AddStepRow(onAdd = addStep, options = addOptions(draft))
        }

        // Only the first cooldown block is drawn; it always sits after the add row, whatever its
        // position in the list.
        draft.blocks.firstOrNull { it.role == SegmentRole.Cooldown }?.let { cd ->
            TimelineRow(isRepeat = false) {
                BlockCluster(draft, cd, pb5kSeconds, display, openStep, onDraftChange, onToggleEntry)
            }
        }
    }
}
