package app.zenmerex.android.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.ble.PM5Preferences
import app.zenmerex.android.domain.ConnectionGuideText
import app.zenmerex.android.simulator.Simulator
import app.zenmerex.android.sync.AppEnvironmentController
import app.zenmerex.android.sync.LogbookCallback
import app.zenmerex.android.ui.connect.DeviceRadios
import app.zenmerex.android.ui.settings.ConnectionGuideView
import app.zenmerex.android.ui.settings.SettingsActions
import app.zenmerex.android.ui.settings.SettingsPage
import app.zenmerex.android.ui.settings.SettingsView
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppComponentGallery
import app.zenmerex.android.ui.shared.AppNavigationBar
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.sheetWindowInsets
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The Settings tab's model for [scope]; the root holds it (refreshAllTabs refreshes it) and shows
 * it on both the Settings tab and the You page. It loads the account once when created.
 */
@Composable
internal fun rememberSettingsTabModel(
    /** The realm the tab works on. */
    scope: RealmScope,
    /** The app's environment controller (container.environment), for the developer realm switch. */
    environment: AppEnvironmentController,
    /** The demo erg the root builds: Simulator(radios.stream, radios.connection, scope, defaults). */
    simulator: Simulator,
    /** The erg radios; a new PM5 sample rate is written to the connected PM5 through them. */
    radios: DeviceRadios,
    /** MainActivity's Logbook connection: opens the connect page and waits for its callback. */
    logbook: LogbookConnection,
    /** Opens the sign-in sheet: SignInSheet(actions = scope.account), hosted by the root. */
    onSignIn: () -> Unit,
): SettingsTabModel {
    val context = LocalContext.current
    val model = remember(scope) {
        SettingsTabModel(
            scope = scope,
            environment = environment,
            work = scope.coroutineScope,
            onSignIn = onSignIn,
            onOpenUrl = { path -> scope.coroutineScope.launch { openWebLink(scope, path, context) } },
            // Closing the page without a callback ends the wait with null: the connect did not finish.
            openLogbook = { url -> logbook.open(context, url) ?: LogbookCallback.Outcome.Failed(LogbookCallback.UNFINISHED) },
            simulator = simulator,
            pm5 = PM5Preferences(scope.defaults),
            writeSampleRate = { rate -> scope.coroutineScope.launch { applySampleRate(radios, rate) } },
            log = PM5Log.shared,
            copyText = { text ->
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("PM5 log", text))
            },
            openExternal = { url -> openInBrowser(context, url) },
        )
    }
    LaunchedEffect(model) { model.refresh() }
    return model
}

/**
 * One page of the Settings tab: [SettingsView] on [model], with the connection guide and the
 * component gallery it opens shown full screen.
 */
@Composable
internal fun SettingsTab(
    /** The model from [rememberSettingsTabModel]. */
    model: SettingsTabModel,
    /** SettingsPage.Settings for the Settings tab, SettingsPage.You for the You page. */
    page: SettingsPage,
    /** Opens the PM5 test walk screen (hosted by the root). */
    openPM5TestWalk: () -> Unit,
    /** Opens the PM5 experiments screen (hosted by the root). */
    openPM5Experiments: () -> Unit,
    modifier: Modifier = Modifier,
    /** The You page's boards under its header; the Settings page does not show it. */
    youBoards: @Composable () -> Unit = {},
) {
    val state by model.state.collectAsState()
    val guideRequests by model.connectionGuideRequests.collectAsState()
    var guideOpen by remember { mutableStateOf(false) }
    var galleryOpen by remember { mutableStateOf(false) }
    val testWalk by rememberUpdatedState(openPM5TestWalk)
    val experiments by rememberUpdatedState(openPM5Experiments)
    val actions = remember(model) {
        object : SettingsActions by model {
            override fun openConnectionGuide() { guideOpen = true }
            override fun openPM5TestWalk() = testWalk()
            override fun openPM5Experiments() = experiments()
            override fun openComponentGallery() { galleryOpen = true }
            override fun dropNextSplit() {
                model.simulator?.dropNextSplit = true
                model.publish()
            }
        }
    }
    // The simulator clears its drop flag when it drops the split; republish then so the button
    // comes back.
    LaunchedEffect(state.dropNextSplit) {
        while (model.simulator?.dropNextSplit == true) delay(500)
        if (state.dropNextSplit) model.publish()
    }

    SettingsView(state, modifier, actions, page, youBoards)

    if (guideOpen) FullScreen(ConnectionGuideText.pageTitle, onDone = { guideOpen = false }) {
        ConnectionGuideView(
            guide = state.connectionGuide,
            modifier = Modifier.weight(1f),
            startRequest = guideRequests,
            connecting = state.isAuthenticating,
            connectError = state.errorMessage,
            onConnect = actions::connectLogbook,
            onOpenApplications = actions::openLogbookApplications,
            onAnswer = actions::answerGuide,
            testBusy = state.guideTestBusy,
            testError = state.guideTestError,
            onTest = actions::guideTest,
        )
    }
    if (galleryOpen) FullScreen("Component gallery", onDone = { galleryOpen = false }) {
        AppComponentGallery(Modifier.weight(1f))
    }
}

/** A full-screen dialog with a title bar whose Done closes it. */
@Composable
private fun FullScreen(title: String, onDone: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(
        onDismissRequest = onDone,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(Modifier.fillMaxSize().appGround().sheetWindowInsets()) {
            AppNavigationBar(title = title, trailing = { AppBarButton("Done", onDone) })
            content()
        }
    }
}
