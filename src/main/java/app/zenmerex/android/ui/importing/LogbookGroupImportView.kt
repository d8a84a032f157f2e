/*
 * Shows an editor for importing one logbook group, with its destination, merged sessions, save
 * progress and failure message kept as state keyed on group.key, so a different group starts from
 * empty choices. On each composition the import context is rebuilt from the group, its siblings
 * and those choices, then passed with the template to BuilderView. The editor's destination and
 * merge callbacks change that state, which reshapes the context on the next composition. Saving
 * shows a progress message, runs LogbookGroupImport.save in this composable's coroutine scope, and
 * then either finishes with success or keeps the returned message as the failure.
 */
package app.zenmerex.android.ui.importing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.sync.LogbookGroup
import app.zenmerex.android.ui.builder.BuilderView
import app.zenmerex.android.ui.builder.ImportSource
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.ScreenHeaderRow
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.errorFootnoteOverlay

import kotlinx.coroutines.launch

// The screen for importing a Concept2 Logbook group. It hands `BuilderView` the page with
// `ImportSource.Logbook`; this file only works out the import context (destination and
// merged sessions) and what saving means.
@Composable
fun LogbookGroupImportView(
    group: LogbookGroup,
    siblings: List<LogbookGroup>,
    actions: LogbookImportActions,
    onFinish: (success: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    // Passed straight on to the editor.
    pb5kSeconds: Int? = null,
    display: MetricDisplay = MetricDisplay.Power,
) {
    // Tied to this composition, so a save still running is cancelled if the screen leaves
    // composition.
    val work = rememberCoroutineScope()

    // Null until the editor reports a destination through onDestinationChange.
    var chosen by remember(group.key) { mutableStateOf<LogbookImportContext.Destination?>(null) }
    // Session identifiers picked for merging; onToggleMerge adds a missing one and removes one
    // already present.
    var merging by remember(group.key) { mutableStateOf<Set<String>>(emptySet()) }
    // Non-null while a save is running; the progress message shown by the editor.
    var saving by remember(group.key) { mutableStateOf<String?>(null) }
    // The failure message to show.
    var failure by remember(group.key) { mutableStateOf<String?>(null) }

    // The editor's starting template, built once per group.
    val template = remember(group.key) { LogbookGroupImport.template(group) }
    val activeDestination = chosen
    val mergeMode = merging
    // Keyed on the whole group rather than its key, so the lambda is rebuilt whenever the group's
    // ergType could differ.
    val builtInId = remember(group) {
        { title: String? ->
            LogbookGroupImport.builtInID(title, group.ergType)
        }
    }
    // Not remembered, so each recomposition builds it from the latest destination and merge set.
    val context = LogbookImportContext.of(group, siblings, activeDestination, mergeMode, builtInId)

    Column(
        modifier = modifier
            .fillMaxSize()
            .appGround()
            .errorFootnoteOverlay(failure),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A header of just Cancel.
        ScreenHeaderRow(
            leading = {
                AppBarButton(word = "Cancel", onClick = { onFinish(false) })
            },
        )

        val source = ImportSource.Logbook

        // The save message counts context.claimed: 0 gives "Saving…", 1 gives "Importing 1
        // session…", and 3 gives "Importing 3 sessions…".
        BuilderView(
            initial = template,
            onSave = { edited ->
                val count = context.claimed.size
                saving = if (count == 0) "Saving\u2026" else
                    "Importing $count session${if (count == 1) "" else "s"}\u2026"
                failure = null
                work.launch {
                    // Returns null on success or a message to show on failure.
                    val outcome = LogbookGroupImport.save(
                        group = group,
                        siblings = siblings,
                        context = context,
                        merging = merging,
                        edited = edited,
                        actions = actions,
                    )
                    // Cleared before branching, so the progress message ends on both success and
                    // failure.
                    saving = null
                    // A null outcome means the save went through; otherwise it's the message to show.
                    if (outcome == null) {
                        onFinish(true)
                    } else {
                        // Stays shown through the overlay modifier until the next save attempt
                        // resets it to null.
                        failure = outcome
                    }
                }
            },
            onCancel = { onFinish(false) },
            pb5kSeconds = pb5kSeconds,
            display = display,
            isImport = true,
            importSource = source,
            savingMessage = saving,
            concept2Notes = LogbookImportContext.notes(group),
            evidenceMetricCount = group.counts.kept,
            importContext = context,
            onDestinationChange = { chosen = it },
            onToggleMerge = { selection ->
                merging = if (selection in merging) merging - selection else merging + selection
            },
        )
    }
}
