package app.zenmerex.android.ui.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.importing.LogbookImportContext
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.HistoryPreview
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.buttonLabelStyle
import app.zenmerex.android.ui.shared.pointSize
import java.util.UUID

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
            fillWidth = true,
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
