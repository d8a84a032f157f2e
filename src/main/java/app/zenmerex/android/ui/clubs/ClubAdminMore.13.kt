package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.ClubPulse
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader

// Lazy list rows of the club pulse: the week's figures, sessions per week,
// series, most and least rowed workouts, nudges and misses.
private fun LazyListScope.pulseContent(p: ClubPulse) {
    menuHeader("This week", tag = "band-week")
    // Item keys carry a band prefix plus the index, so rows from different bands never share a key
    // within the one lazy list.
    pulseFigures(p).forEachIndexed { i, (k, v) ->
        bandedRow(
            key = "figure-$i",
            first = i == 0,
        ) {
            Row(
                Modifier.clubMenuRow(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tabular figures keep digits the same width, so values line up down the rows.
                AppText(k, style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"))
                AppText(v, modifier = Modifier.weight(1f), style = AppTheme.Typography.subheadline,
                    color = AppTheme.Palette.textSecondary)
            }
        }
    }
    menuHeader("Sessions per week", trailing = "club workouts only", tag = "band-weeks")
    // The whole week chart is a single lazy item, so every week is always composed together with
    // the others.
    bandedRow(key = "weeks", first = true) {
        Column(
            Modifier.clubMenuRow(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        ) {
            p.weeks.forEach { w ->
                Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically) {
                    // A fixed label width makes every bar start at the same x, whatever the
                    // label's length.
                    AppText(w.label,
                        style = AppTheme.Typography.caption
                            .copy(fontWeight = if (w.thisWeek) FontWeight.SemiBold else FontWeight.Normal)
                            .copy(fontFeatureSettings = "tnum"),
                        modifier = Modifier.width(AppTheme.Control.pulseWeekLabel),
                        maxLines = 1)
                    // The current week is picked out twice, by a bold label and by a
                    // primary-coloured bar; the other weeks use faint ink.
                    val barColor = if (w.thisWeek) AppTheme.Palette.textPrimary else AppTheme.Palette.inkFaint
                    Box(Modifier.weight(1f).height(AppTheme.Control.boardGapBar)
                        .drawBehind {
                            // Bar never shrinks below a hairline, even at 0 %.
                            val minPx = AppTheme.Spacing.hairline.toPx()
                            // Bar length scales with w.pct out of 100: on a 320 px track, 25 gives
                            // 80 px and 0 falls back to the hairline width.
                            val width = maxOf(minPx, size.width * w.pct / 100f)
                            drawRoundRect(color = barColor, cornerRadius = CornerRadius(size.height / 2f),
                                size = Size(width, size.height))
                        })
                    AppText("${w.sessions}",
                        style = AppTheme.Typography.caption
                            .copy(fontWeight = FontWeight.SemiBold)
                            .copy(fontFeatureSettings = "tnum"))
                }
            }
        }
    }
    // From here on, an empty list drops its band, header included; the figures and weeks headers
    // above are always shown.
    if (p.series.isNotEmpty()) {
        // The trailing text shows how many series follow.
        menuHeader("Series", trailing = "${p.series.size}", tag = "band-series")
        p.series.forEachIndexed { i, se ->
            bandedRow(key = "series-$i", first = i == 0) {
                Column(
                    Modifier.clubMenuRow(),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                ) {
                    AppText(se.series.name, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
                    AppText(pulseSeriesLine(se),
                        style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                        color = AppTheme.Palette.textSecondary)
                    se.current.forEach { c ->
                        AppText("${c.workout.name} · ${c.pct} % · ${c.`when`}",
                            style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                            color = AppTheme.Palette.inkMuted)
                    }
                }
            }
        }
    }
    if (p.popular.isNotEmpty()) {
        menuHeader("Most and least rowed", trailing = "share of members", tag = "band-popular")
        // Only the first row of each band gets first = true.
        p.popular.forEachIndexed { i, w ->
            bandedRow(key = "popular-$i", first = i == 0) {
                Row(Modifier.clubMenuRow(), verticalAlignment = Alignment.CenterVertically) {
                    AppText(w.workout.name, modifier = Modifier.weight(1f), style = AppTheme.Typography.subheadline)
                    AppText("${w.pct} %",
                        style = AppTheme.Typography.subheadline
                            .copy(fontWeight = FontWeight.SemiBold)
                            .copy(fontFeatureSettings = "tnum"))
                }
            }
        }
    }
    if (p.nudges.isNotEmpty()) {
        menuHeader("Not rowed this week", tag = "band-nudges")
        p.nudges.forEachIndexed { i, n ->
            bandedRow(key = "nudge-$i", first = i == 0) {
                Column(Modifier.clubMenuRow(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
                    AppText(n.name, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
                    AppText(n.why, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                }
            }
        }
    }
    // Misses are shown in the warning colour, with reason, detail and time on one line.
    if (p.misses.isNotEmpty()) {
        menuHeader("Didn’t count", trailing = "${p.misses.size}", tag = "band-misses")
        p.misses.forEachIndexed { i, m ->
            bandedRow(key = "miss-$i", first = i == 0) {
                Column(Modifier.clubMenuRow(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
                    AppText("${m.name} · ${m.workout.name}",
                        style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
                    AppText("${m.reason} · ${m.detail} · ${m.`when`}",
                        style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                        color = AppTheme.Palette.warning)
                }
            }
        }
    }
}
