package app.zenmerex.android.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PowerProfileFormat
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme

/** The best result for one duration, with its source on the trailing side. */
@Composable
private fun BestRow(
    point: PowerProfile.Point,
    display: MetricDisplay,
    benchmark: Int?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val hairlineWash = if (selected) AppTheme.Palette.hairlineWash else Color.Transparent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(hairlineWash)
            .clickable(onClick = onClick)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 58dp width keeps the bars and values lined up from row to row, whatever the
        // duration text.
        AppText(
            text = PowerProfileFormat.duration(point.seconds),
            modifier = Modifier.width(58.dp).alignByBaseline(),
            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            color = AppTheme.Palette.textPrimary,
        )
        // The bar's alignment line is its bottom edge, so the 14dp bar sits on the shared text
        // baseline instead of hanging from the Row's top.
        Box(
            Modifier
                .alignBy { it.measuredHeight }
                .size(width = 4.dp, height = 14.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(bandColour(point.watts, benchmark)),
        )
        // Headline value with its secondary form beneath.
        Column(Modifier.alignByBaseline(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
            // Tabular figures give every digit the same width, so values stay aligned across rows.
            AppText(
                text = PowerProfileFormat.value(point.watts, display),
                style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textPrimary,
            )
            AppText(
                text = PowerProfileFormat.secondary(point.watts, display),
                style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
            )
        }
        // Takes up the spare width, pushing the source label to the trailing edge.
        Spacer(Modifier.weight(1f))
        AppText(
            text = sourceLine(point.source),
            modifier = Modifier.alignByBaseline(),
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
            textAlign = TextAlign.End,
        )
    }
}

/** Builds a source label from the date and what produced the result, skipping empty parts. */
fun fiveKSource(s: PowerProfile.Source, zone: String = getReaderZone()): String {
    // Unlike sourceLine, a logbook source ignores its title here.
    val what = if (s.kind == "logbook") "Concept2 Logbook" else s.title.orEmpty()
    // Empty parts are dropped so no separator dangles: an empty date with title "Row" gives "Row",
    // not " · Row".
    return listOf(PowerProfileFormat.date(s.date, zone), what).filter { it.isNotEmpty() }.joinToString(" · ")
}

/** Builds a row's source line from the date and the source title, skipping empty parts. */
fun sourceLine(s: PowerProfile.Source, zone: String = getReaderZone()): String {
    val title = s.title.orEmpty()
    // A logbook source with no title gives "Logbook ", which the trim below turns into "Logbook".
    val what = if (s.kind == "logbook") "Logbook $title" else title
    return listOf(PowerProfileFormat.date(s.date, zone), what.trim())
        .filter { it.isNotEmpty() }
        .joinToString(" · ")
}
