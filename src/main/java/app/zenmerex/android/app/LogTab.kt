package app.zenmerex.android.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.ui.history.HistoryEntry
import app.zenmerex.android.ui.history.HistoryView
import app.zenmerex.android.ui.history.RemoteSessionDetailView
import app.zenmerex.android.ui.history.RemoteSessionState
import app.zenmerex.android.ui.history.SessionDetail
import app.zenmerex.android.ui.history.SessionDetailView
import app.zenmerex.android.ui.history.SessionShareMenu
import app.zenmerex.android.ui.history.linkedWorkouts
import app.zenmerex.android.ui.importing.HistoryMoreMenu
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.ScreenHeaderRow
import app.zenmerex.android.ui.shared.appGround
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.Lucide
import java.util.UUID
import kotlinx.coroutines.launch

/** The Log tab's model for [scope], with the remote session list cached per account. */
@Composable
internal fun rememberHistoryTabModel(scope: RealmScope): HistoryTabModel {
    val context = LocalContext.current.applicationContext
    return remember(scope) {
        HistoryTabModel(
            sessions = scope.sessions,
            templates = scope.templates,
            client = scope.client,
            credentials = scope.credentials,
            scope = scope.coroutineScope,
            cachedRemote = { account -> RemoteCaches.sessions(context, scope.realm, account) },
            cacheRemote = { account, items -> RemoteCaches.storeSessions(context, scope.realm, account, items) },
        )
    }
}

/**
 * The Log tab: the session log, and the session opened from it (a local one in full, a remote
 * one with its download) with its share menu.
 */
@Composable
internal fun LogTab(
    /** The active realm. */
    scope: RealmScope,
    /** The tab's model, from [rememberHistoryTabModel], held by the root for refreshAllTabs. */
    model: HistoryTabModel,
    /** Opens the sign-in sheet. */
    onSignIn: () -> Unit,
    /** Opens the import flow (the "⋯" menu's Import). */
    onOpenImport: () -> Unit,
    /** Opens a piece shape across sessions (the detail's "rowed before" notice). */
    onOpenShape: (String) -> Unit = {},
    /** Opens a workout from the detail's workouts section. */
    onOpenWorkout: (UUID) -> Unit = {},
    /** Opens the power profile for an erg (the detail's new bests). */
    onOpenProfile: (ErgType) -> Unit = {},
    /** A session to open by its id (from the You tab); null when there is none. */
    incoming: String? = null,
    /** Called once [incoming] is open, so the root can clear it. */
    onIncomingHandled: () -> Unit = {},
    /** Whether the tab is the one showing (the root keeps every tab composed). */
    shown: Boolean = true,
) {
    val state by model.state.collectAsState()
    val signedIn = scope.credentials.isSignedIn
    var opened by remember(scope) { mutableStateOf<HistoryEntry?>(null) }
    // Each showing of the log reloads it, so a session saved meanwhile appears.
    LaunchedEffect(model, shown) { if (shown) model.refresh() }
    // The incoming session opens once the log lists it.
    LaunchedEffect(incoming, state) {
        state.entries.firstOrNull { it.id.toString() == incoming }?.let { opened = it; onIncomingHandled() }
    }

    val entry = opened
    if (entry == null) {
        Column(Modifier.fillMaxSize().appGround()) {
            ScreenHeaderRow(title = "History", trailing = { HistoryMoreMenu(signedIn, onOpenImport) })
            HistoryView(
                state,
                signedIn,
                Modifier.weight(1f),
                pb5kSeconds = { scope.profile.pb5kSeconds(it) },
                onOpen = { id -> opened = state.entries.firstOrNull { it.id == id } },
                onSignIn = onSignIn,
            )
        }
    } else {
        BackHandler { opened = null }
        LogSessionPage(scope, entry, onBack = { opened = null }, onOpenShape, onOpenWorkout, onOpenProfile)
    }
}

/** One opened session: local ones read from the repository, remote ones downloaded on request. */
@Composable
private fun LogSessionPage(
    scope: RealmScope,
    entry: HistoryEntry,
    onBack: () -> Unit,
    onOpenShape: (String) -> Unit,
    onOpenWorkout: (UUID) -> Unit,
    onOpenProfile: (ErgType) -> Unit,
) {
    val remote: MutableState<RemoteSessionState> = remember(entry.id) { mutableStateOf(RemoteSessionState.NotDownloaded) }
    var local by remember(entry.id) { mutableStateOf<SessionDetail?>(null) }
    if (entry.isLocal) LaunchedEffect(entry.id) { local = localSessionDetail(scope, entry) }
    val downloads = rememberCoroutineScope()
    val detail = if (entry.isLocal) local else (remote.value as? RemoteSessionState.Downloaded)?.detail

    Column(Modifier.fillMaxSize().appGround()) {
        ScreenHeaderRow(
            title = entry.title,
            leading = { AppBarButton(Lucide.ChevronLeft, "Back", onClick = onBack) },
            trailing = detail?.let { d -> { SessionShareMenu(d) } },
        )
        if (entry.isLocal) {
            local?.let {
                SessionDetailView(
                    it, Modifier.weight(1f), onOpenShape = onOpenShape, onOpenWorkout = onOpenWorkout,
                    newBests = { SessionNewBests(scope, entry.id, onOpenProfile) },
                )
            }
        } else {
            RemoteSessionDetailView(
                entry,
                remote.value,
                Modifier.weight(1f),
                onDownload = {
                    remote.value = RemoteSessionState.Downloading
                    downloads.launch { downloadSessionDetail(scope, entry, remote) }
                },
                onOpenShape = onOpenShape,
                newBests = { SessionNewBests(scope, entry.id, onOpenProfile) },
            )
        }
    }
}

/** The stored session behind a local log entry, with the workouts it rowed; null when unreadable. */
private suspend fun localSessionDetail(scope: RealmScope, entry: HistoryEntry): SessionDetail? {
    val session = scope.sessions.fetch(entry.id) ?: return null
    val library = runCatching { scope.templates.fetchAll() }.getOrDefault(emptyList())
    return SessionDetail(
        session = session,
        templateTitle = entry.title,
        runs = entry.runs,
        pb5kSeconds = scope.profile.pb5kSeconds(entry.ergType ?: scope.profile.currentErgType),
        isPB = entry.isPB,
        workouts = linkedWorkouts(session, entry.runs, library),
        pieces = sessionPieces(scope, entry.id),
    )
}
