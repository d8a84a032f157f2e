/*
 * Renders one leaderboard row in Compose and formats its recency text. LeaderRowView gets an
 * intensity band from leaderBand, using the entry's pace and an optional 5k best. It lays out
 * rank, band chip and name, a former-member caption, and, when a gap is given, a date caption plus
 * a proportional bar. The trailing column shows the value and then either the gap label or a date.
 * whenLabel lets a club schedule format the moment, or else builds a Stockholm-time calendar
 * string.
 */
package app.zenmerex.android.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.ui.clubs.ClubSchedule
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppTheme.Control
import app.zenmerex.android.ui.shared.AppTheme.ControlHeight
import app.zenmerex.android.ui.shared.AppTheme.Palette as PaletteTokens
import app.zenmerex.android.ui.shared.AppTheme.Spacing
import app.zenmerex.android.ui.shared.AppTheme.Typography
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.BandChip

import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/** One board row: rank, band, name and gap bar, with the value and date trailing. */
@Composable
fun LeaderRowView(
    entry: LeaderEntry,
    modifier: Modifier = Modifier,
    pb5kSeconds: Int? = null,
    gap: LeaderGap? = null,
    schedule: ClubSchedule? = null,
) {
    // Null when the entry has no pace or there is no positive 5k best; the chip below is then
    // simply omitted.
    val band = leaderBand(entry, pb5kSeconds)
    // Own rows get a lime wash and every row keeps at least the tap height; merged semantics make
    // accessibility services read the whole row as one element.
    AdaptiveStack(
        modifier = modifier
            .fillMaxWidth()
            .background(
                if (entry.isMe) PaletteTokens.bandLime.copy(alpha = Control.meWash)
                else Color.Transparent,
            )
            .heightIn(min = ControlHeight.tap)
            .padding(horizontal = Spacing.sm, vertical = Spacing.xs)
            .semantics(mergeDescendants = true) {},
        spacing = Spacing.xs,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.flexible(),
        ) {
            // Tabular figures plus a minimum width and end alignment keep rank digits lined up in
            // one column across rows of differing rank length.
            AppText(
                "${entry.rank}",
                style = Typography.subheadline.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum"),
                color = PaletteTokens.textSecondary, textAlign = TextAlign.End,
                modifier = Modifier.widthIn(min = Spacing.lg),
                maxLines = 1,
                softWrap = false,
            )
            band?.let { BandChip(it) }
            // The weight gives this column all width left over by rank, chip and spacer, so the
            // gap bar stretches to fill it.
            Column(modifier = Modifier.weight(1f)) {
                AppText(
                    nameLine(entry),
                    style = Typography.subheadline.copy(
                        fontWeight = if (entry.isMe) FontWeight.Bold else FontWeight.SemiBold,
                    ),
                )
                if (entry.isFormer) {
                    AppText(
                        "former member", style = Typography.caption,
                        color = PaletteTokens.textSecondary,
                    )
                }
                // With a gap, the date moves here with its weekday and the trailing column shows
                // the gap label instead; without a gap, the date trails and omits the weekday.
                if (gap != null) {
                    // Secondary line: when, then the graded gap bar.
                    entry.achievedAt?.let {
                        AppText(
                            whenLabel(it, schedule = schedule), style = Typography.caption,
                            color = PaletteTokens.textSecondary,
                        )
                    }
                    Box(
                        modifier = Modifier
                            .padding(top = Spacing.micro)
                            .fillMaxWidth()
                            .height(Control.boardGapBar)
                            .clip(CircleShape)
                            .background(PaletteTokens.track),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The share is clamped before sizing, so 1.4 fills the whole track and
                        // -0.2 draws a zero-width fill rather than overflowing or failing.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth((gap.share.coerceIn(0.0, 1.0)).toFloat())
                                .fillMaxHeight()
                                .clip(CircleShape)
                                .background(gap.tint),
                        )
                    }
                }
            }
            Spacer(Modifier.width(Spacing.xs))
        }
        // Value + friendly date
        Column(horizontalAlignment = Alignment.End) {
            AppText(entry.valueStr, style = Typography.headline.copy(fontFeatureSettings = "tnum"))
            // Date and gap label never both trail; if a gap exists but its label is null, the
            // trailing column shows only the value.
            if (gap != null) {
                gap.label?.let {
                    AppText(
                        it, style = Typography.caption.copy(fontFeatureSettings = "tnum"),
                        color = PaletteTokens.textSecondary,
                    )
                }
            } else {
                entry.achievedAt?.let {
                    AppText(
                        whenLabel(it, weekday = false, schedule = schedule),
                        style = Typography.caption, color = PaletteTokens.textSecondary,
                    )
                }
            }
        }
    }
}

/**
 * A current-user entry named N comes out as "N · you", and that line is also drawn bolder.
 */
private fun nameLine(entry: LeaderEntry): String {
    var line = entry.username
    if (entry.isMe) line += " · you"
    return line
}

/**
 * A 5k is ten 500 m splits, so the threshold pace per 500 m is the best divided by 10. For
 * example, a best of 1200 s gives 120 s/500m, and a pace of 125 passes 5.0 to IntensityBand.band,
 * positive meaning slower than threshold.
 */
fun leaderBand(entry: LeaderEntry, pb5kSeconds: Int?): IntensityBand? {
    val pace = entry.paceSecondsPer500m ?: return null
    if (pb5kSeconds == null || pb5kSeconds <= 0) return null
    val thresholdPace = pb5kSeconds / 10.0
    return IntensityBand.band(pace - thresholdPace)
}

/** Recency as a clean calendar line in Stockholm time:
 *  `Tue 21 Jul 13:59`, `21 Jul 2024 13:59`.
 *  A club schedule, when given, formats the moment instead. */
fun whenLabel(
    date: Instant,
    now: Instant = Instant.now(),
    weekday: Boolean = true,
    schedule: ClubSchedule? = null,
): String =
    schedule?.moment(date, now, weekday) ?: run {
        // Reached only when no schedule is given or its moment returns null; the fixed zone makes
        // the label independent of the device time zone.
        val zone = ZoneId.of("Europe/Stockholm")
        val when_ = date.atZone(zone)
        // Both instants are compared in the Stockholm zone, so the year appears only when the
        // date's calendar year differs from the current one there.
        val thisYear = now.atZone(zone).year == when_.year
        val year = if (thisYear) "" else " ${when_.year}"
        // English day and month names regardless of device locale; Locale.ROOT keeps the time as
        // ASCII zero-padded digits, so 9:05 renders as "09:05".
        val day = if (weekday) "${when_.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)} " else ""
        "$day${when_.dayOfMonth} ${when_.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)}$year" +
            " %02d:%02d".format(Locale.ROOT, when_.hour, when_.minute)
    }
