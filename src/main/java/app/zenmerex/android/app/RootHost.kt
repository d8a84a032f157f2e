package app.zenmerex.android.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.zenmerex.android.ble.BluetoothPermissions
import app.zenmerex.android.sync.AppStore
import app.zenmerex.android.ui.onboarding.OnboardingView
import app.zenmerex.android.ui.shared.RootTab
import app.zenmerex.android.ui.shared.RootTabView
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.appGround

private const val TAB_KEY = "root.tab"

/**
 * The root of the UI: the realm scope of the active environment (closed when it changes), the
 * update banner, onboarding on a first start, then the tabs.
 */
@Composable
internal fun RootHost(container: AppContainer, logbook: LogbookConnection) {
    val env by container.environment.activeFlow.collectAsState()
    val scope = remember(env) { container.openRealm(env) }
    DisposableEffect(scope) { RealmScopeDisposer(scope) }
    ZenmeRexTheme {
        key(scope) { RealmRoot(container, scope, logbook) }
    }
}

@Composable
private fun RealmRoot(container: AppContainer, scope: RealmScope, logbook: LogbookConnection) {
    val context = LocalContext.current
    val onboarded by scope.profile.onboardingState.collectAsState()
    var tab by remember { mutableStateOf(RootTab.fromRaw(container.defaults.string(TAB_KEY)) ?: RootTab.Row) }

    // Start-up: retry queued sync and adopt the account, and recover a session a crash left behind.
    LaunchedEffect(scope) { RetrySyncAndBootstrap(scope)(this) }
    LaunchedEffect(scope) { ConsumeJournalAndSync(scope.journalFile, scope)(this) }
    LaunchedEffect(scope) {
        IncomingLinks.offers.collect { offer ->
            when (offer) {
                is IncomingLinks.Offer.RaiseSession -> Unit
                is IncomingLinks.Offer.SignIn -> scope.account.signIn(offer.link)
                is IncomingLinks.Offer.Link -> Unit
            }
        }
    }

    val bluetooth = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    Column(Modifier.fillMaxSize().appGround()) {
        UpdateBanner(container.updates, onOpenStore = { url ->
            runCatching { openInBrowser(context, url ?: AppStore.MARKET_URI) }
                .onFailure { openInBrowser(context, AppStore.WEB_URL) }
        })
        if (!onboarded) {
            OnboardingView(
                onRequestBluetooth = { bluetooth.launch(BluetoothPermissions.required().toTypedArray()) },
                onDiagnostics = { send -> scope.diagnostics.setEnabled(send) },
                onFinish = { scope.profile.onboardingComplete = true },
            )
        } else {
            RootTabView(
                tab = tab,
                onTabChange = { tab = it; container.defaults.setString(TAB_KEY, it.raw) },
            )
        }
    }
}
