package app.zenmerex.android.ui.importing

import android.content.Context
import android.net.Uri

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.sync.LogbookCallback
import app.zenmerex.android.sync.LogbookGroup
import app.zenmerex.android.sync.SyncError
import app.zenmerex.android.ui.shared.AppBackButton
import app.zenmerex.android.ui.shared.appGround

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The import flow. Entry point: [ImportDoorView]; from there:
 * - Import logbook → [ImportFromConcept2View], the browseable logbook grouped
 *   into groups the user expands and imports via [LogbookGroupImportView].
 * - Photo → the system photo picker (or [presentPicker]), each picked image
 *   read into bytes and parsed by [readPhotoImport].
 *
 * The branch is a plain `when` on a remembered page, with back handling that
 * steps Group → Browse → Door.
 *
 * @param presentPicker Optional replacement for the built-in photo picker.
 * When null, the flow launches its own `PickMultipleVisualMedia(12)` launcher.
 * The launcher can't be conditionally registered, so it is always created.
 */
@Composable
fun ImportFlow(
    env: ImportEnvironment,
    signedIn: Boolean,
    logbookConnected: Boolean,
    backLabel: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    presentPicker: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Network work (logbook load, connect, photo parse) runs on the
    // flow's own scope.
    val work = rememberCoroutineScope()

    // Plain `remember`, so this state lasts only while the flow stays in composition.
    var page by remember { mutableStateOf<ImportPage>(ImportPage.Door) }
    var importing by remember { mutableStateOf(false) }
    var importError by remember { mutableStateOf<String?>(null) }
    var connecting by remember { mutableStateOf(false) }
    var connectError by remember { mutableStateOf<String?>(null) }
    // Browse state is hoisted here so it survives page transitions.
    var browse by remember { mutableStateOf<LogbookBrowseState>(LogbookBrowseState.Loading) }
    // The filter, query and expanded junk keys are kept here too, so returning from a group
    // restores the same view.
    var axis by remember { mutableStateOf(ImportAxis.Workout) }
    var query by remember { mutableStateOf("") }
    var openJunk by remember { mutableStateOf(setOf<String>()) }

    /**
     * (Re)load the logbook groups into [browse]. A 409 means the logbook is
     * no longer connected and shows the connect plate; any other sync
     * failure shows the generic failure.
     */
    fun reload() {
        work.launch {
            // Loading is set first, so a retry replaces a failed or stale list with the spinner
            // until the new result arrives.
            browse = LogbookBrowseState.Loading
            browse = try {
                env.logbookGroups()?.let { LogbookBrowseState.Loaded(it) } ?: LogbookBrowseState.NotConnected
            } catch (err: SyncError.Http) {
                // A 409 means the logbook is disconnected and shows the connect plate. Any other
                // HTTP status counts as a generic failure.
                if (err.status == 409) LogbookBrowseState.NotConnected else LogbookBrowseState.Failed()
            } catch (err: SyncError) {
                LogbookBrowseState.Failed()
            }
        }
    }

    // Refresh the account once when the flow is first shown while signed in.
    LaunchedEffect(Unit) { if (signedIn) env.refreshAccount() }

    // Up to 12 photos; an empty pick does nothing. Bytes are read off the
    // main thread, then parsed; the outcome either goes to `onParsed` or
    // shows as an inline error.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(12),
        onResult = { uris ->
            if (uris.isNotEmpty()) {
                // Set before the read starts, so the door shows progress while the bytes load on
                // the IO dispatcher.
                importing = true
                importError = null
                work.launch {
                    // Unreadable photos become null entries rather than being dropped, so the list
                    // keeps one slot per picked URI, in pick order.
                    val bytes = withContext(Dispatchers.IO) { uris.map { readBytes(context, it) } }
                    val fallback = env.fallbackErg()
                    when (val outcome = readPhotoImport(bytes, signedIn, fallback, env.importErgZone)) {
                        is PhotoImportOutcome.Parsed -> env.onParsed(outcome.parsed)
                        is PhotoImportOutcome.Failed -> importError = outcome.message
                    }
                    // Cleared after either outcome, once parsing has finished.
                    importing = false
                }
            }
        },
    )

    BackHandler(enabled = page != ImportPage.Door) {
        // Group goes back to Browse and Browse goes back to Door. On Door the handler is disabled,
        // so system back falls through to the host.
        page = if (page is ImportPage.Group) ImportPage.Browse else ImportPage.Door
    }

    when (val current = page) {
        ImportPage.Door -> Column(modifier = modifier.fillMaxSize().appGround()) {
            AppBackButton(backLabel, onBack)
            ImportDoorView(
                signedIn = signedIn,
                logbookConnected = logbookConnected,
                importing = importing,
                importError = importError,
                connecting = connecting,
                connectError = connectError,
                onSelectPhotos = remember(presentPicker, photoPicker) {
                    {
                        // Clears the previous error on each new attempt. With a caller-supplied
                        // picker, `importing` is not set here.
                        importError = null
                        // A caller-supplied picker replaces the built-in
                        // image-only launcher.
                        if (presentPicker != null) {
                            presentPicker()
                        } else {
                            photoPicker.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        }
                    }
                },
                onBrowse = {
                    page = ImportPage.Browse
                    reload()
                },
                onConnect = {
                    connecting = true
                    connectError = null
                    // Any failure or throw while connecting shows the same
                    // inline connect error.
                    work.launch {
                        // getOrElse turns a thrown error into the same Failed outcome, so the
                        // single check below covers both.
                        val outcome = runCatching { env.connectLogbook() }
                            .getOrElse {
                                LogbookCallback.Outcome.Failed("Couldn't connect your Concept2 Logbook.")
                            }
                        if (outcome is LogbookCallback.Outcome.Failed) {
                            connectError = "Couldn't connect your Concept2 Logbook."
                        }
                        // The spinner is cleared before the refresh, so the door stops showing
                        // "connecting" while the account reloads.
                        connecting = false
                        // Refresh so a successful connect updates the door.
                        env.refreshAccount()
                    }
                },
            )
        }
        ImportPage.Browse -> Column(modifier = modifier.fillMaxSize().appGround()) {
            AppBackButton("Import from Concept2", { page = ImportPage.Door })
            ImportFromConcept2View(
                state = browse,
                axis = axis,
                onAxisChange = { axis = it },
                query = query,
                onQueryChange = { query = it },
                openJunk = openJunk,
                onToggleJunk = { key ->
                    openJunk = if (key in openJunk) openJunk - key else openJunk + key
                },
                onOpenGroup = { group ->
                    val siblings = (browse as? LogbookBrowseState.Loaded)?.browse?.groups.orEmpty()
                    page = ImportPage.Group(group = group, siblings = siblings)
                },
                onReload = ::reload,
            )
        }
        is ImportPage.Group -> LogbookGroupImportView(
            group = current.group,
            siblings = current.siblings,
            actions = env.logbookActions,
            onFinish = { imported ->
                page = ImportPage.Browse
                if (imported) reload()
            },
            modifier = modifier,
            pb5kSeconds = env.pb5kSeconds(ErgType.fromRaw(current.group.ergType) ?: ErgType.Rower),
            display = env.display,
        )
    }
}

/** Which surface the importer is showing inside its one full-screen route. */
private sealed interface ImportPage {
  data object Door : ImportPage
  data object Browse : ImportPage
  /**
   * siblings keeps the neighbouring groups alongside the one opened.
   */
  data class Group(val group: LogbookGroup, val siblings: List<LogbookGroup>) : ImportPage
}

/** Read the picked photo into bytes, or null on any failure. */
private fun readBytes(context: Context, uri: Uri): ByteArray? =
    runCatching {
        // A null stream yields null. `use` closes the stream, and the whole image is held in
        // memory.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
