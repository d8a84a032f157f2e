package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ListNoticeRow
import app.zenmerex.android.ui.shared.SegmentPair
import app.zenmerex.android.ui.shared.SegmentToggle
import java.util.Locale

// This part of the head-to-head screen holds the delta line, the metric and average
// controls, and the plot area with its notices. Members it uses but declares elsewhere:
//   private fun FailedRow(series: PieceSeries, onRetry: () -> Unit)
//   private fun Charts(model: HeadToHeadModel, scrub: Int?, onScrub: (Int?) -> Unit, onPane: (HeadToHeadPane) -> Unit)
//   fun headToHeadContexts(a: String, b: String): String

@Composable
private fun Delta(model: HeadToHeadModel) {
    val a = model.answer.a.piece
    val b = model.answer.b.piece
    val delta = if (model.comparesByDistance) {
        // Rounds half away from zero, so 2000.5 m against 1990 m gives 10.5 and shows "+11 m". The
        // sign always reads as this piece minus the other.
        val metres = Rounding.halfAwayFromZeroToInt(a.distanceM - b.distanceM)
        // Locale.ROOT keeps ASCII digits and a '.' decimal point whatever the device locale is.
        String.format(Locale.ROOT, "%+d m", metres)
    } else {
        String.format(Locale.ROOT, "%+.1f s", a.durationS - b.durationS)
    }
    val word = if (model.comparesByDistance) "further" else "faster"
    val crown = model.answer.crown
    // The wording comes from crown, not from the delta's sign. Any value other than "a" or "b",
    // null included, reads "level".
    val line = when (crown) {
        "a" -> "this piece is $word"
        "b" -> "the other is $word"
        else -> "level"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
    ) {
        AppText(
            text = delta,
            style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"),
        )
        AppText(
            text = "$line · ${headToHeadContexts(a.context, b.context)}",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
    }
}

@Composable
private fun Controls(
    primary: HeadToHeadPrimary,
    onPrimary: (HeadToHeadPrimary) -> Unit,
    average: Boolean,
    onAverage: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        SegmentPair(
            options = HeadToHeadPrimary.entries,
            label = { it.label },
            value = primary,
            onValueChange = onPrimary,
            contentDescription = "Metric",
        )
        // The weighted spacer takes the leftover width and pushes the average toggle to the row's
        // end.
        Spacer(Modifier.weight(1f))
        SegmentToggle(
            "average",
            average,
            onAverage,
            contentDescription = "Average so far",
        )
    }
}

@Composable
private fun PlotSlot(
    model: HeadToHeadModel,
    scrub: Int?,
    onScrub: (Int?) -> Unit,
    onPane: (HeadToHeadPane) -> Unit,
    onRetry: () -> Unit,
) {
    val answer = model.answer

    // Every side whose stroke detail failed to load gets its own retry row.
    listOf(answer.a, answer.b).forEach { series ->
        if (series.strokeStatus == "failed") {
            // When both sides failed, two rows appear and both share the same retry callback.
            FailedRow(series = series, onRetry = onRetry)
        }
    }
    // An empty x means there is no shared grid, so Charts is only reached with at least one point.
    if (answer.x.isEmpty()) {
        // No shared grid; the notice is left out when a failure row already explains why.
        if (answer.a.strokeStatus != "failed" && answer.b.strokeStatus != "failed") {
            ListNoticeRow(
                title = "No shared grid",
                detail = "One of these pieces has no stroke detail, so there is nothing to draw them on. The figures below are what both of them do have.",
            )
        }
    } else {
        Charts(model, scrub, onScrub, onPane)
    }
}
