package app.zenmerex.android.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

// Restores the status and navigation bar icon tones that were in place before,
// when all of them are known.
internal class SystemBarAppearanceDisposable(
    private val bars: WindowInsetsControllerCompat?,
    private val status: Boolean?,
    private val navigation: Boolean?,
) : DisposableEffectResult {
    override fun dispose() {
        // If the controller or either earlier tone is unknown, nothing is restored rather than
        // forcing a guessed tone.
        if (bars == null || status == null || navigation == null) return
        bars.setAppearanceLightStatusBars(status)
        bars.setAppearanceLightNavigationBars(navigation)
    }
}
