package app.zenmerex.android.ui.importing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ErgZoneImport
import app.zenmerex.android.sync.HistoryPreview
import app.zenmerex.android.sync.ImportHistoryReport
import app.zenmerex.android.sync.SyncError
import app.zenmerex.android.ui.builder.BuilderView
import app.zenmerex.android.ui.builder.ExistingWorkoutNotice
import app.zenmerex.android.ui.builder.ImportSource
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.PastResultGroup
import app.zenmerex.android.ui.shared.ScreenHeaderRow
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.errorFootnoteOverlay

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Editing + log-picker flow for a workout parsed from a screenshot. The parsed workout opens in
 * [BuilderView] pre-filled and *editable*, alongside the person's matching Concept2 results so they
 * can pick which to import as past results. Confirming saves the (edited) template, then imports the
 * picked rows as already-completed history.
 *
 * The caller decides what to do after the save commits via [onSaved].
 */
@Composable
fun ParsedImportEditor(
    parsed: ParsedImport,
    actions: ParsedImportActions,
    onCancel: () -> Unit,
    /** Called after the workout is saved and any picked results imported. `importSummary` is a
     *  human-readable status (or null when [ParsedImportActions.canAsk] is false). */
    onSaved: (workoutId: UUID, importSummary: String?) -> Unit,
    modifier: Modifier = Modifier,
    pb5kSeconds: Int? = null,
    display: MetricDisplay = MetricDisplay.Power,
) {
    // This scope belongs to the composition, so leaving the screen cancels a save or import still
    // in progress.
    val work = rememberCoroutineScope()

    // Candidate Concept2 results preview, keyed to this parse so a re-parse re-fetches. `null` ⇒
    // fetching / not asked; a [HistoryPreview] ⇒ loaded (possibly with an unavailableReason).
    var preview by remember(parsed.id) { mutableStateOf<HistoryPreview?>(null) }
    // Starts true only when a logbook can be asked, because otherwise the effect returns early and
    // nothing would ever clear it.
    var loadingPreview by remember(parsed.id) { mutableStateOf(actions.canAsk) }
    // Logbook ids the person has toggled to import — once loaded, every candidate is checked,
    // so confirming straight away imports all of them.
    var picked by remember(parsed.id) { mutableStateOf<Set<Int>>(emptySet()) }
    var saving by remember(parsed.id) { mutableStateOf<String?>(null) }
    var error by remember(parsed.id) { mutableStateOf<String?>(null) }

    // Keyed on the parse id, so a new parse cancels the old fetch and starts again.
    LaunchedEffect(parsed.id) {
        if (!actions.canAsk) return@LaunchedEffect
        val answer = try {
            actions.preview(parsed.template.title, parsed.template.ergType, parsed.results)
        } catch (e: Exception) {
            // Rethrow cancellation so that leaving the screen or re-parsing ends the fetch instead
            // of turning it into an unavailable preview.
            if (e is CancellationException) throw e
            null
        }
        // A failed fetch still yields a preview carrying a reason, so the screen shows why instead
        // of loading forever.
        preview = answer ?: HistoryPreview(unavailableReason = "Couldn't reach your Concept2 Logbook")
        // Every candidate starts checked. A failed fetch leaves the selection empty.
        picked = answer?.results.orEmpty().map { it.logbookId }.toSet()
        loadingPreview = false
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier.fillMaxSize().appGround().errorFootnoteOverlay(error),
    ) {
        ScreenHeaderRow(leading = {
            AppBarButton(word = "Cancel", onClick = onCancel)
        })
        BuilderView(
            initial = parsed.template,
            onSave = { edited ->
                // Stamp the edit time, then save it, and — if a logbook is connected — import the
                // picked rows as history.
                val saved = edited.copy(updatedAt = Instant.now())
                error = null
                work.launch {
                    try {
                        actions.saveTemplate(saved)
                    } catch (e: Exception) {
                        // Cancellation must propagate; only real save failures become the footnote
                        // error.
                        if (e is CancellationException) throw e
                        error = "Failed to save: ${e.message ?: e.javaClass.simpleName}"
                        // Without a saved template, onSaved is not called and the editor stays
                        // open so the person can retry.
                        return@launch
                    }
                    if (!actions.canAsk) {
                        onSaved(saved.id, null)
                        return@launch
                    }
                    // Examples: 0 picked gives "Saving…", 1 gives "Importing 1 session…", 3 gives
                    // "Importing 3 sessions…".
                    saving = if (picked.isEmpty()) "Saving…" else "Importing ${picked.size} session${if (picked.size == 1) "" else "s"}…"
                    // This returns a status even when the import fails, so saving is cleared and
                    // onSaved runs once the save has committed.
                    val summary = importPastResults(saved, parsed.results, picked, actions)
                    saving = null
                    onSaved(saved.id, summary)
                }
            },
            onCancel = onCancel,
            pb5kSeconds = pb5kSeconds,
            display = display,
            isImport = true,
            importSource = ImportSource.Screenshot,
            concept2Notes = parsed.notes,
            unreadableTargets = parsed.unreadableTargets,
            historyPreview = preview?.forScreen(),
            existingWorkout = preview?.existingWorkout?.let {
                ExistingWorkoutNotice(it.title, it.attempts, it.lastRowed)
            },
            loadingHistory = loadingPreview,
            selectedHistoryIds = picked,
            onSelectedHistoryIdsChange = { picked = it },
            savingMessage = saving,
        )
    }
}

/** Push [template] then import the [picked] subset of its [results], returning a one-line status. */
suspend fun importPastResults(
    template: WorkoutTemplate,
    results: List<ErgZoneImport.Result>,
    picked: Set<Int>,
    actions: ParsedImportActions,
): String = try {
    // If the push throws, importHistory is skipped and the fallback status is returned.
    actions.pushTemplateNow(template)
    // Ids are sorted so the order sent does not depend on set iteration order.
    val report = actions.importHistory(template.id, results, picked.sorted())
    importReportMessage(report)
} catch (e: Exception) {
    // Cancellation must still propagate; every other failure becomes a status string, so callers
    // never see an exception from here.
    if (e is CancellationException) throw e
    // The template still saved; only the history step failed.
    (e as? SyncError)?.serverDetail
        ?: "Couldn't import past results — your workout was saved."
}

/** Render an [ImportHistoryReport] as the one-line status shown after a save + import. */
fun importReportMessage(report: ImportHistoryReport): String {
    // A null alreadyInHistory counts as 0. For example, matched 3, duplicates 1 and
    // alreadyInHistory 2 gives "Added 3 past results… 3 more were already in your history."
    val alreadyHad = report.duplicates + (report.alreadyInHistory ?: 0)
    return when {
        report.matched > 0 ->
            "Added ${report.matched} past result${if (report.matched == 1) "" else "s"} from your Concept2 Logbook." +
                if (alreadyHad > 0) " ${alreadyHad} more ${if (alreadyHad == 1) "was" else "were"} already in your history." else ""
        alreadyHad > 0 ->
            "$alreadyHad past result${if (alreadyHad == 1) " was" else "s were"} already in your history — nothing new to add."
        else -> "No past results for this workout in your Concept2 Logbook."
    }
}

/** Adapt the neutral `sync` candidate preview to the UI preview `BuilderView` renders. */
fun HistoryPreview.forScreen(): app.zenmerex.android.ui.shared.HistoryPreview =
    app.zenmerex.android.ui.shared.HistoryPreview(
        results = results.map {
            app.zenmerex.android.ui.shared.PastResult(
                it.logbookId, it.date, it.distanceMeters, it.elapsedSeconds, it.ergType,
                PastResultGroup.fromRaw(it.state),
            )
        },
        alreadyImported = alreadyImported,
        unavailableReason = unavailableReason,
        suggestedTitle = suggestedTitle,
    )
