package app.zenmerex.android.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PowerProfileWindow
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.appGround
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.WifiOff

// Lays out the power profile screen for its loading, failed and loaded states.
@Composable
fun PowerProfileView(
    state: PowerProfileState,
    erg: ErgType,
    window: PowerProfileWindow,
    display: MetricDisplay,
    benchmark: Int?,
    modifier: Modifier = Modifier,
    onErgChange: (ErgType) -> Unit = {},
    onWindowChange: (PowerProfileWindow) -> Unit = {},
    onDisplayChange: (MetricDisplay) -> Unit = {},
    onUseBenchmark: (Int) -> Unit = {},
    onRetry: () -> Unit = {},
    onOpenStrengths: () -> Unit = {},
) {
    // Keyed on state, so each new state, including a reload after a retry or a control change,
    // drops the previous reading back to null; within one state it survives recomposition.
    val reading = remember(state) { mutableStateOf<Int?>(null) }
    // Null unless loaded, so Controls also render while loading or after a failure and must cope
    // with having no profile.
    val profile = (state as? PowerProfileState.Loaded)?.profile

    // The scroll applies to the whole column, so the controls scroll away with the content rather
    // than staying pinned.
    Column(
        modifier = modifier.fillMaxSize().appGround().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Controls sit above the when, so the erg, window and display pickers stay usable in every
        // state, not only once data has arrived.
        Controls(
            erg = erg,
            window = window,
            display = display,
            profile = profile,
            onErgChange = onErgChange,
            onWindowChange = onWindowChange,
            onDisplayChange = onDisplayChange,
        )
        when (state) {
            is PowerProfileState.Loading ->
                Box(
                    Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.xl),
                    contentAlignment = Alignment.Center,
                ) {
                    Spinner()
                }

            is PowerProfileState.Loaded ->
                Content(
                    profile = state.profile,
                    erg = erg,
                    display = display,
                    benchmark = benchmark,
                    reading = reading.value,
                    onReading = { reading.value = it },
                    onUseBenchmark = onUseBenchmark,
                    onOpenStrengths = onOpenStrengths,
                )

            is PowerProfileState.Failed ->
                EmptyStateView(
                    icon = Lucide.WifiOff,
                    title = "Couldn’t load your power profile",
                    description = "Check your connection and try again.",
                ) { AppButton("Try again", onRetry, size = ButtonSize.Big) }
        }
        // Bottom breathing room.
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }
}
