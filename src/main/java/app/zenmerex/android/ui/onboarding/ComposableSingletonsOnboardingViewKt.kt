package app.zenmerex.android.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.IntensityRampView

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Radio
import com.composables.icons.lucide.Wrench

/**
 * Each val is created once when the object loads, so every call site reuses the same lambda
 * instance.
 */
internal object ComposableSingletonsOnboardingViewKt {
    // Onboarding pager page content; every index past 3 shows the logbook card.
    internal val `lambda$1508088549`: @Composable PagerScope.(Int) -> Unit = { page ->
        when (page) {
            // Negative page indices also fall through to the else branch and show the logbook
            // card.
            0 -> WelcomeCard()
            1 -> BluetoothCard()
            2 -> DiagnosticsCard()
            3 -> BenchmarkCard()
            else -> LogbookCard()
        }
    }

    /**
     * Uses the same xl horizontal padding as the bar column, so the ramp and the bars share side
     * margins.
     */
    internal val `lambda$_1922183009`: @Composable () -> Unit = {
        IntensityRampView(
            Modifier.padding(horizontal = AppTheme.Spacing.xl),
            AppTheme.Control.onboardingRamp,
            AppTheme.Radius.sm
        )
    }

    internal val `lambda$1022206867`: @Composable () -> Unit = {
        Glyph(Lucide.Radio)
    }

    internal val `lambda$_751781227`: @Composable () -> Unit = {
        Glyph(Lucide.Wrench)
    }

    internal val `lambda$1615951460`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(horizontal = AppTheme.Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md)
        ) {
            // Column stacks top to bottom, so the 5000 m bar sits above the 500 m bar.
            TwoBar("5000 m", "the real thing", AppTheme.Palette.bandOrange)
            TwoBar("500 m", "the shortcut", AppTheme.Palette.bandRed)
        }
    }

    internal val `lambda$_1608106636`: @Composable () -> Unit = {
        LogbookFlow()
    }

    internal val `lambda$_1093475710`: @Composable () -> Unit = {
        Chip("ZenmeRex", true)
    }

    internal val `lambda$1096870379`: @Composable () -> Unit = {
        Chip("Concept2 Logbook", false)
    }
}
