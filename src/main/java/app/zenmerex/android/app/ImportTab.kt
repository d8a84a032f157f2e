package app.zenmerex.android.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.zenmerex.android.sync.LogbookCallback
import app.zenmerex.android.sync.LogbookImportBody
import app.zenmerex.android.ui.importing.ImportEnvironment
import app.zenmerex.android.ui.importing.ImportFlow
import app.zenmerex.android.ui.importing.LogbookImportActions
import app.zenmerex.android.ui.importing.ParsedImport
import app.zenmerex.android.ui.importing.ParsedImportActions
import app.zenmerex.android.ui.importing.ParsedImportEditor
import kotlinx.coroutines.launch

/**
 * The import flow, full screen: the door (ErgZone screenshots; Logbook connect or browse), the
 * Logbook browser with its group import, and the screenshot editor a parse opens. The root opens it
 * from the Erg tab's + menu and the Log tab's More menu, and closes it on [onDismiss].
 */
@Composable
internal fun ImportFlowHost(
    /** The realm the import works on. */
    scope: RealmScope,
    /** Closes the flow: back from the door, or after a screenshot import is saved. */
    onDismiss: () -> Unit,
    /** MainActivity's Logbook connection: opens the connect page and waits for its callback. */
    logbook: LogbookConnection,
    modifier: Modifier = Modifier,
    /** A workout was saved by an import (with the screenshot import's one-line summary, else null); refresh the tabs. */
    onImported: (summary: String?) -> Unit = {},
) {
    val context = LocalContext.current
    val work = rememberCoroutineScope()
    val profile = scope.profile
    val imported by rememberUpdatedState(onImported)
    var signedIn by remember(scope) { mutableStateOf(scope.credentials.isSignedIn) }
    var logbookConnected by remember(scope) { mutableStateOf(false) }
    // A screenshot parse waiting in the editor; null shows the flow.
    var parsed by remember(scope) { mutableStateOf<ParsedImport?>(null) }

    val env = remember(scope) {
        ImportEnvironment(
            importErgZone = { images -> scope.client.importErgZone(images) },
            fallbackErg = { profile.currentErgType },
            connectLogbook = {
                // Closing the page without a callback ends the wait with null: the connect did not finish.
                logbook.open(context, scope.account.logbookConnectURL())
                    ?: LogbookCallback.Outcome.Failed(LogbookCallback.UNFINISHED)
            },
            refreshAccount = {
                work.launch {
                    signedIn = scope.credentials.isSignedIn
                    logbookConnected = signedIn &&
                        runCatching { scope.client.fetchMe().logbookConnected }.getOrDefault(logbookConnected)
                }
            },
            logbookGroups = { if (scope.credentials.isSignedIn) scope.client.fetchLogbookBrowse() else null },
            logbookActions = LogbookImportActions(
                saveTemplate = { scope.templates.save(it) },
                pushTemplateNow = { scope.sync.pushTemplateNow(it) },
                importHistory = { id, entries, ids -> scope.client.importHistory(id, entries, ids) },
                importLogbookGroup = { group, dismiss, overrideTitle, blocks, ergType, workoutId ->
                    scope.client.importLogbookGroup(
                        LogbookImportBody(
                            groupKey = group,
                            alsoGroupKeys = dismiss,
                            title = overrideTitle.orEmpty(),
                            blocks = blocks,
                            ergType = ergType,
                            templateId = workoutId,
                        ),
                    )
                    imported(null)
                },
            ),
            pb5kSeconds = { profile.pb5kSeconds(it) },
            display = profile.metricDisplay,
            onParsed = { parsed = it },
        )
    }
    val parsedActions = remember(scope) {
        ParsedImportActions(
            // Screenshots are read only when signed in, so the server can always be asked here.
            canAsk = scope.credentials.isSignedIn,
            preview = { title, erg, results -> scope.client.previewImportHistory(title, erg ?: profile.currentErgType, results) },
            saveTemplate = { scope.templates.save(it) },
            pushTemplateNow = { scope.sync.pushTemplateNow(it) },
            importHistory = { id, results, ids -> scope.client.importHistory(id, results, ids) },
        )
    }

    val open = parsed
    if (open != null) {
        ParsedImportEditor(
            parsed = open,
            actions = parsedActions,
            onCancel = { parsed = null },
            onSaved = { _, summary ->
                parsed = null
                imported(summary)
                onDismiss()
            },
            modifier = modifier,
            pb5kSeconds = profile.pb5kSeconds(open.template.ergType),
            display = profile.metricDisplay,
        )
    } else {
        // On the door the flow lets system back through; it closes the flow.
        BackHandler(onBack = onDismiss)
        ImportFlow(
            env = env,
            signedIn = signedIn,
            logbookConnected = logbookConnected,
            backLabel = "Back",
            onBack = onDismiss,
            modifier = modifier,
        )
    }
}
