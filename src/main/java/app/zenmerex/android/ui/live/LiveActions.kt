package app.zenmerex.android.ui.live

/**
 * The live-screen actions, bundled into one immutable value. Defaults are no-ops.
 */
data class LiveActions(
    val onNext: () -> Unit = {},
    val onOptions: () -> Unit = {},
    val onStop: () -> Unit = {},
    val onPauseResume: () -> Unit = {},
    val onSkipPhase: () -> Unit = {},
    val onToggleMetric: () -> Unit = {},
    val onDismissFitBanner: () -> Unit = {},
    val onOpenLiveScreen: (String) -> Unit = {},
)
