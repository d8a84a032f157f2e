package app.zenmerex.android.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.zenmerex.android.ble.PM5ProgramLoader
import app.zenmerex.android.ui.connect.DeviceRadios
import app.zenmerex.android.ui.history.SessionExport
import app.zenmerex.android.ui.live.LapListModel
import app.zenmerex.android.ui.live.LiveActions
import app.zenmerex.android.ui.live.LiveSessionScreen
import app.zenmerex.android.ui.live.PlanlessRevealLatch
import app.zenmerex.android.ui.settings.PM5ExperimentsView
import app.zenmerex.android.ui.settings.PM5TestWalkView
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.ScreenHeaderRow
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.sheetWindowInsets
import java.io.File

/**
 * The PM5 test walk (Settings ▸ Developer tools), full screen: the walk loads its cases onto the
 * live [session], captures the Live screen and shares its files from cacheDir/exports.
 */
@Composable
internal fun PM5TestWalkHost(
    /** The live session the walk loads each case onto. */
    session: SessionModel,
    /** The app's device radios: the PM5's data stream and programmer. */
    radios: DeviceRadios,
    /** Closes the screen. */
    onClose: () -> Unit,
) = PM5ToolScreen("PM5 test walk", onClose) {
    val context = LocalContext.current
    val host = LocalView.current.rootView as ViewGroup
    val scope = rememberCoroutineScope()
    val model = remember(session, radios) {
        PM5TestWalkModel(
            session = session,
            stream = radios.stream,
            isAttached = { radios.programmer.isAttached },
            scope = scope,
            endSession = { session.end() },
            renderLive = { landscape -> renderLive(host, session, landscape) },
            dir = SessionExport.exportsDir(context),
            share = { files -> share(context, files, "PM5 test walk") },
        )
    }
    DisposableEffect(model) {
        model.onShown()
        PM5TestWalkDisposable(model)
    }
    val state by model.state.collectAsState()
    PM5TestWalkView(state, model)
}

/**
 * The PM5 experiments (Settings ▸ Developer tools), full screen: protocol probes run on the
 * connected PM5 while no session is active; the log is shared from cacheDir/exports.
 */
@Composable
internal fun PM5ExperimentsHost(
    /** The live session; experiments wait while it is active. */
    session: SessionModel,
    /** The app's device radios: the PM5's data stream and programmer. */
    radios: DeviceRadios,
    /** Closes the screen. */
    onClose: () -> Unit,
) = PM5ToolScreen("PM5 experiments", onClose) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val model = remember(session, radios) {
        PM5ExperimentsModel(
            programmer = radios.programmer,
            stream = radios.stream,
            loader = PM5ProgramLoader(radios.programmer, radios.stream),
            isSessionActive = { session.isActive },
            scope = scope,
            dir = SessionExport.exportsDir(context),
            share = { files -> share(context, files, "PM5 experiments") },
        )
    }
    DisposableEffect(model) {
        model.onShown()
        PM5ExperimentsDisposable(model)
    }
    val state by model.state.collectAsState()
    PM5ExperimentsView(state, model)
}

/** A full-screen dialog with a titled header and Done. */
@Composable
private fun PM5ToolScreen(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(Modifier.fillMaxSize().appGround().sheetWindowInsets()) {
            ScreenHeaderRow(title = title, leading = { AppBarButton("Done", onClose) })
            content()
        }
    }
}

/** The Live screen as it stands, drawn off-screen at phone size, turned when [landscape]. */
private fun renderLive(host: ViewGroup, session: SessionModel, landscape: Boolean): Bitmap? {
    val size = if (landscape) DpSize(844.dp, 390.dp) else DpSize(390.dp, 844.dp)
    return SessionExport.renderToBitmap(host, 2f, size) {
        val state = session.state.value
        val totals = session.totals.value
        val metrics = session.metrics.value
        ZenmeRexTheme {
            LiveSessionScreen(
                state = state,
                metrics = metrics,
                totals = totals,
                model = LapListModel.live(state, metrics.smoothedIntervalElapsedSeconds, PlanlessRevealLatch(), session.isActive),
                actions = LiveActions(),
                landscape = landscape,
            )
        }
    }
}

/** Opens the share sheet for [files]. */
private fun share(context: Context, files: List<File>, title: String) {
    runCatching {
        context.startActivity(SessionExport.shareFilesIntent(context, files, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
