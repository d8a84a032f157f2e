package app.zenmerex.android.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.appListBand
import com.composables.icons.lucide.ChartSpline
import com.composables.icons.lucide.Lucide

// Main content of the power profile screen: the empty state, the readout, the
// curve, the legend, the five-kilometre section, the strengths link and the
// list of personal bests.
@Composable
private fun Content(
    profile: PowerProfile,
    type: ErgType,
    display: MetricDisplay,
    benchmark: Int?,
    reading: Int?,
    onReading: (Int) -> Unit,
    onUseBenchmark: (Int?) -> Unit,
    onOpenStrengths: () -> Unit
) {
    if (profile.points.isEmpty()) {
        EmptyStateView(
            Lucide.ChartSpline,
            "Nothing on the ${type.label} yet",
            "Every session you row fills in the durations it covered, and so do your Concept2 Logbook results.",
        )
        // Returning here keeps the readout, curve, legend and list from being laid out for a
        // profile with no points; the empty state is then the only content.
        return
    }
    Readout(profile, display, reading, modifier = Modifier.padding(horizontal = AppTheme.Spacing.md))
    PowerCurveView(profile, benchmark, reading, onReading, modifier = Modifier.padding(horizontal = AppTheme.Spacing.md))
    Legend(profile, benchmark, modifier = Modifier.padding(horizontal = AppTheme.Spacing.md).padding(top = AppTheme.Spacing.xs, bottom = AppTheme.Spacing.md))
    // A null five-kilometre result leaves that section out entirely.
    profile.fiveK?.let { FiveKSection(it, type, benchmark, onUseBenchmark) }
    // The link only appears when there is at least one strength to open.
    if (profile.strengths.isNotEmpty()) Row(
        Modifier
            .appListBand()
            .clickable(onClick = onOpenStrengths)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically)
    {
        AppText("Strengths", Modifier.weight(1f), AppTheme.Typography.headline, AppTheme.Palette.textPrimary)
        NavigationChevron(tint = AppTheme.Palette.inkFaint)
    }
    SectionBand("Your bests", "${profile.sessions} sessions · ${profile.results} Logbook results")
    profile.points.forEach { point ->
        BestRow(point, display, benchmark, reading == point.seconds) { onReading(point.seconds) }
        // Every row, the last included, gets a divider below it.
        HairlineDivider(AppTheme.Palette.separator)
    }
}
