package app.zenmerex.android.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PowerProfileFormat
import app.zenmerex.android.domain.PowerProfileWindow
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.appCard
import app.zenmerex.android.ui.shared.appGround

// Shows each duration's strength against the normalized curve; tapping a bar shows its numbers.
@Composable
fun StrengthsView(profile: PowerProfile, display: MetricDisplay, modifier: Modifier = Modifier) {
    // Seconds of the strength whose note is shown, if any.
    var open by remember { mutableStateOf<Int?>(null) }
    val scroll = rememberScrollState()
    Column(
        modifier = modifier
            .fillMaxSize()
            .appGround()
            .verticalScroll(scroll),
    ) {
        AppText("How each duration compares with your normalized curve", modifier = Modifier.padding(horizontal = AppTheme.Spacing.md).padding(bottom = AppTheme.Spacing.sm), style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textPrimary)
        // The example card appears only when the profile has a model; otherwise the page goes
        // straight to the band.
        profile.model?.let { model -> Box(modifier = Modifier.padding(horizontal = AppTheme.Spacing.md).fillMaxWidth().appCard()) { StrengthsExample(profile.strengths, model, Modifier.fillMaxWidth().padding(AppTheme.Spacing.sm).height(140.dp)) } }
        val window = PowerProfileWindow.fromRaw(profile.window)
        // When fromRaw yields no window, the band gets a null label.
        SectionBand("Against the line", window?.label)
        // Side insets are fixed widths plus theme spacing so the captions sit inside the row's
        // side gutters rather than across the full width.
        val gutters = Modifier.padding(start = 58.dp + AppTheme.Spacing.md + AppTheme.Spacing.sm, end = 52.dp + AppTheme.Spacing.md + AppTheme.Spacing.sm).padding(top = AppTheme.Spacing.sm)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = gutters) {
            // Equal weights split the row into two halves, each caption centred in its own half.
            AppText("weaker", textAlign = TextAlign.Center, style = AppTheme.Typography.caption2, color = AppTheme.Palette.inkFaint, modifier = Modifier.weight(1f))
            AppText("stronger", textAlign = TextAlign.Center, style = AppTheme.Typography.caption2, color = AppTheme.Palette.inkFaint, modifier = Modifier.weight(1f))
        }
        profile.strengths.forEach { strength ->
            StrengthBar(strength, remember(strength) { { open = if (open == strength.seconds) null else strength.seconds } })
            if (open == strength.seconds) {
                AppText(
                    "${PowerProfileFormat.duration(strength.seconds)}: your best is ${PowerProfileFormat.value(strength.watts, display)}; the line expects ${PowerProfileFormat.value(strength.expected, display)}.",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                    modifier = Modifier.padding(horizontal = AppTheme.Spacing.md).padding(bottom = AppTheme.Spacing.xs),
                )
            }
        }
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }
}
