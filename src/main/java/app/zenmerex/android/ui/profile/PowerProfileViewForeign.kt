/*
 * Shows a power profile screen: erg, window and display selections plus the fetched profile live
 * in Compose state, the profile is reloaded through PowerProfileService whenever erg, window or
 * directToken change, and the body is chosen by the status of the profile derived from it. Each
 * selection change also clears the chosen reading. Retry and sync callbacks all call the same load
 * function, which cancels the previous fetch before starting a new one.
 */
package app.zenmerex.android.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PowerProfileFormat
import app.zenmerex.android.domain.PowerProfileWindow
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.ui.shared.AppMenuChip
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.SegmentPair

@Composable
fun PowerProfileView(
    store: WorkoutStore,
    initialErg: String? = null,
    initialWindow: String? = null,
    initialDisplay: String? = null,
    directToken: String? = null,
) {
    // The initial arguments are read only on first composition; a null initialErg falls back to
    // ErgType.Row.
    var erg by remember { mutableStateOf(initialErg?.let(PowerProfileErgs::fromRaw) ?: ErgType.Row) }
    var window by remember { mutableStateOf(initialWindow?.let(PowerProfileWindow::fromRaw) ?: PowerProfileWindow.All) }
    var display by remember { mutableStateOf(PowerProfileSettings.display(initialDisplay)) }

    // Selected point on the curve, null meaning none; cleared after each successful load and on
    // any selection change.
    var reading by remember { mutableStateOf<Int?>(null) }

    var profile by remember { mutableStateOf<PowerProfile?>(null) }
    var loading by rememberSaveable { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Handle to the in-flight fetch, kept so the next load can cancel it.
    var loadJob by remember { mutableStateOf<Job?>(null) }
    // Recomputed from profile on every recomposition; its status selects the body below.
    val shown = PowerProfileSettings.display(profile)

    fun load() {
        // Cancelling first keeps an older, slower fetch from writing its result over that of the
        // newer erg or window.
        loadJob?.cancel()
        loading = true; error = null
        loadJob = scope.launch {
            try {
                val value = PowerProfileService.load(PowerProfileErgs.raw(erg), PowerProfileWindow.raw(window), directToken)
                profile = value; reading = null
                PowerProfileSettings.pruneToKnownValues(value, store)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // ApiErrorMapper is used only when the exception has no message; profile is
                // cleared so old data is not shown beside the error.
                error = e.message ?: ApiErrorMapper.message(e); profile = null
            }
            // Reached after success or an ordinary failure, never after cancellation.
            loading = false
        }
    }

    // Any change to erg, window or directToken, including one from the Controls or Curve
    // callbacks, restarts the fetch; display is not a key, so switching it keeps the loaded
    // profile.
    LaunchedEffect(erg, window, directToken) { load() }

    fun resetSelection() { reading = null }

    ProfileShare(store, initialErg, initialWindow, initialDisplay, directToken, profile, erg, window, display)

    Column(Modifier.fillMaxSize()) {
        Controls(
            erg = erg, window = window, display = display, shown = shown,
            onErgChange = { erg = it; resetSelection() },
            onWindowChange = { window = it; resetSelection() },
            onDisplayChange = { display = it; resetSelection() },
        )

        when (shown?.status) {
            ProfileStatus.Ready -> {
                Curve(
                    profile = shown, display = display, reading = reading, setReading = { reading = it },
                    erg = erg, onErgChange = { erg = it; resetSelection() },
                    window = window, onWindowChange = { window = it; resetSelection() },
                    modifier = Modifier.weight(1f),
                )
                ProfileCallout(shown = shown, window = window)
                ReadoutStrip(profile = shown, window = window)
            }
            ProfileStatus.NoOwnData, ProfileStatus.NeedsSync -> {
                // The empty weighted Box takes the free height and pushes the following card to
                // the bottom of the column.
                Box(Modifier.weight(1f))
                PromptCard(profile = shown, directToken = directToken, onSynced = { load() })
            }
            ProfileStatus.Invalid -> {
                Box(Modifier.weight(1f))
                InvalidState(onRetry = { load() })
            }
            null -> {
                Box(Modifier.weight(1f))
                // Without a status, an error takes priority over the spinner, and with neither the
                // sync prompt shows; for example, a failed fetch leaves error set and loading
                // false, which gives ErrorState.
                when {
                    error != null -> ErrorState(message = error!!, onRetry = { load() })
                    loading -> LoadingState()
                    else -> NeedsSyncState(onSynced = { load() })
                }
            }
        }
    }
}
