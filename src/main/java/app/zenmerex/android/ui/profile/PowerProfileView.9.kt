package app.zenmerex.android.ui.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.PowerProfileFormat
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText

// Legend row: the colour band with its benchmark caption, plus a dashed
// "Model" marker when the profile carries a model.
@Composable
private fun Legend(
    profile: PowerProfile,
    benchmark: Int?,
    modifier: Modifier,
) {
    // The first point's watts stand as the sustained figure that picks the band colour; with no
    // points, 0.0 is passed to bandColour.
    val sustained = profile.points.firstOrNull()?.watts ?: 0.0
    val band = bandColour(sustained, benchmark)
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 18 dp wide, the same as the Model marker, so both captions start at the same offset.
            Box(
                Modifier
                    .size(width = 18.dp, height = 3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(band),
            )
            // Without a benchmark the caption drops the 5 km time.
            val caption =
                when (benchmark) {
                    null -> "Your bests"
                    else -> "Your bests, against your ${PowerProfileFormat.clock(benchmark)} 5 km"
                }
            AppText(
                caption,
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
        if (profile.model != null) {
            // Read here, during composition, so the Canvas draw block gets a plain colour value.
            val inkMuted = AppTheme.Palette.inkMuted
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Canvas(Modifier.size(width = 18.dp, height = 2.dp)) {
                    // The stroke outlines the 18×2 dp box. The corner radius is half the height (1
                    // dp), so the ends are fully round. Dashes are 4 dp on and 3 dp off, a 7 dp
                    // period along the outline.
                    drawRoundRect(
                        color = inkMuted,
                        style =
                            Stroke(
                                width = 1.5.dp.toPx(),
                                pathEffect =
                                    PathEffect.dashPathEffect(
                                        floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                                    ),
                            ),
                        cornerRadius = CornerRadius(size.height / 2f),
                    )
                }
                AppText("Model", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
        }
    }
}
