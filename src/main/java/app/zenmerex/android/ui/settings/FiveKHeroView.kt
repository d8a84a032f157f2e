/*
 * Renders the 5 km benchmark settings row. The public composable derives a per-500 m pace from the
 * benchmark seconds and picks one of two private layouts: one for a positive benchmark, one for a
 * missing or non-positive one. Both layouts pass the same optional edit callback to plainRowTap
 * and show the pencil only when that callback is set. The known layout derives the caption's power
 * and the ramp's axis labels from that one pace value.
 */
package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.IntensityRampView
import app.zenmerex.android.ui.shared.plainRowTap
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pencil

/// The 5 km benchmark row. Opens with the time at hero weight, followed by the
/// derived pace and power, the shared intensity ramp, then the actual time at
/// each ramp vertex. Without a benchmark it explains what still has a colour.
@Composable
fun FiveKHeroView(pb5kSeconds: Int?, modifier: Modifier = Modifier, onEdit: (() -> Unit)? = null) {
    // 5 km is ten 500 m splits, so 1200 s gives 120.0 s/500 m. Null, zero or negative seconds give
    // a null pace, which selects the Unknown layout.
    val pace = pb5kSeconds?.takeIf { it > 0 }?.let { it / 10.0 } // sec/500m
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        if (pace != null) {
            // A non-null pace means pb5kSeconds was positive here, so Known's fallback to 0 is not
            // reached from this call.
            Known(pb5kSeconds, pace, onEdit)
        } else {
            Unknown(onEdit)
        }
    }
}

/**
 * Shows the benchmark time as a hero number, then a caption with pace and power, then the ramp and
 * its per-vertex times, all from the same pace.
 */
@Composable
private fun Known(pb5kSeconds: Int?, pace: Double, onEdit: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().plainRowTap(onEdit),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        AppText(
            LiveFormat.hms(pb5kSeconds ?: 0), Modifier.weight(1f).alignByBaseline(),
            AppTheme.Typography.bigNumber.copy(fontFeatureSettings = "tnum"),
            AppTheme.Palette.textPrimary, maxLines = 1, minScale = 0.5f,
        )
        // Aligning the icon by its measured height puts its bottom edge on the time's baseline
        // rather than its top.
        if (onEdit != null) AppIcon(Lucide.Pencil, null, Modifier.alignBy { it.measuredHeight }, AppTheme.Palette.textSecondary, AppTheme.Typography.body)
    }
    AppText(
        "your 5 km benchmark · ${PaceMath.formatTenths(pace)} /500 m · " + PowerDisplay.string(PowerMath.avgWattsFromPace500(pace)),
        style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary,
    )
    IntensityRampView()
    // Each band's fast-edge offset added to the benchmark pace; bands without
    // an offset are omitted
    val times = IntensityBand.colourRamp.mapNotNull { it.fastEdgeOffsetSeconds }.map { LiveFormat.hms(pace + it) }
    // The first time gets a "+" suffix and "faster" closes the list, so times [a, b] read "a+ · b
    // · faster".
    val axis = (listOf(times.firstOrNull()?.let { "$it+" } ?: "") + times.drop(1) + listOf("faster")).joinToString(" · ")
    // Tabular figures keep the axis times the same width.
    AppText(
        "$axis — every colour in the app is this number and nothing else",
        style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
        color = AppTheme.Palette.textSecondary,
    )
}

@Composable
private fun Unknown(onEdit: (() -> Unit)?) {
    Column(
        Modifier.fillMaxWidth().plainRowTap(onEdit),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        Row(Modifier.fillMaxWidth()) {
            AppText("No 5 km benchmark on record", Modifier.weight(1f).alignByBaseline(), style = AppTheme.Typography.headline, color = AppTheme.Palette.textPrimary)
            // Same pencil placement as in Known, here against the headline's baseline.
            if (onEdit != null) AppIcon(Lucide.Pencil, null, Modifier.alignBy { it.measuredHeight }, AppTheme.Palette.textSecondary, AppTheme.Typography.body)
        }
        AppText(
            "Anything written as a share of 5 km still has a colour. A fixed watt or pace has nothing to measure against — those have no colour until you row a 5 km.",
            style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary,
        )
    }
}
