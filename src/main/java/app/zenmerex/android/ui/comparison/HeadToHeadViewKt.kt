package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.sync.PiecePart
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.SystemDivider
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.AppText

// Split table: header band, a header row, one row per part and a total row.
@Composable
private fun SplitTable(model: HeadToHeadModel, parts: List<PiecePart>) {
    val answer = model.answer
    val byDistanceTotal = answer.totalIsDistance
    val hasHr = answer.hasHr
    val left = answer.a.piece
    val right = answer.b.piece
    Column(Modifier.fillMaxWidth()) {
        // Unit suffix for the subtitle: "m" when the axis is "distance", otherwise seconds. The
        // subtitle needs at least two parts; with boundaries 500 and 1000 and 4 parts it reads "4
        // × 500 m".
        val travel = if (answer.axis == "distance") "m" else "s"
        // Subtitle: part count times the step between the first two part boundaries.
        SectionBand("Split", if (parts.size > 1) "${parts.size} × ${Rounding.halfAwayFromZeroToInt(parts[1].boundary - parts[0].boundary)} $travel" else null)
        Column(
            Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        ) {
            // Header row with the column titles.
            val headStyle = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.SemiBold)
            SplitRow {
                // The first column is 44 dp when heart rate is shown and 54 dp otherwise. Data and
                // total rows use the same widths so the columns line up.
                Text(if (byDistanceTotal) "Part" else "Part", modifier = Modifier.width(if (hasHr) 44.dp else 54.dp), style = headStyle, color = AppTheme.Palette.textTertiary)
                Text(
                    model.answer.a.piece.label,
                    Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    style = headStyle, color = AppTheme.Palette.textTertiary, maxLines = 1,
                )
                Text(
                    model.answer.b.piece.label,
                    Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    style = headStyle, color = AppTheme.Palette.textTertiary, maxLines = 1,
                )
                Text("Δ", modifier = Modifier.width(54.dp), textAlign = TextAlign.End, style = headStyle, color = AppTheme.Palette.textTertiary)
            }
            // "tnum" selects tabular figures, so digits share one width and numbers line up from
            // row to row.
            val lineStyle = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum")
            // Rows follow list order. With no parts, only the header and total rows appear.
            parts.forEach { part ->
                SplitRow {
                    val cell = part.boundary
                    // By distance, the boundary is rounded half away from zero to whole metres.
                    // Otherwise it is shown as a clock using piece a's formatter.
                    Text(
                        if (byDistanceTotal) "${Rounding.halfAwayFromZeroToInt(cell)}" else answer.a.piece.formatClock(cell),
                        modifier = Modifier.width(if (hasHr) 44.dp else 54.dp), style = lineStyle, color = AppTheme.Palette.textSecondary, maxLines = 1,
                    )
                    SplitCell(part.partA, byDistanceTotal, hasHr, lineStyle, Modifier.weight(1f))
                    SplitCell(part.partB, byDistanceTotal, hasHr, lineStyle, Modifier.weight(1f))
                    // Green when A won the part, red when A lost it, and muted when it is neither.
                    Text(
                        model.pieceDeltaLabel(), modifier = Modifier.width(54.dp), textAlign = TextAlign.End, style = lineStyle,
                        color = if (answer.aWon64(part.partA, part.partB)) AppTheme.Palette.positive else if (answer.aLost64(part.partA, part.partB)) AppTheme.Palette.negative else AppTheme.Palette.textTertiary, maxLines = 1,
                    )
                }
            }
            SystemDivider()
            // Total row for both pieces.
            val rideStyle = AppTheme.Typography.caption.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum")
            SplitRow {
                Text(
                    if (byDistanceTotal) "Total" else "Total Distance", modifier = Modifier.width(if (hasHr) 44.dp else 54.dp), style = rideStyle, color = AppTheme.Palette.textPrimary,
                )
                // The total row passes the whole pieces rather than parts to the same cell
                // renderer.
                SplitCell(left, byDistanceTotal, hasHr, rideStyle, Modifier.weight(1f))
                SplitCell(right, byDistanceTotal, hasHr, rideStyle, Modifier.weight(1f))
                // The same win and loss colours apply, but the neutral case falls back to primary
                // text.
                Text(
                    model.rideSplit64, modifier = Modifier.width(54.dp), textAlign = TextAlign.End, style = rideStyle,
                    color = if (model.answer.aWon64(left, right)) AppTheme.Palette.positive else if (model.answer.aLost64(left, right)) AppTheme.Palette.negative else AppTheme.Palette.textPrimary, maxLines = 1,
                )
            }
        }
        AppText(
            "Each part is the average of what the erg reported over it. The right column is the race — the clock over the seconds you are ahead. Watts is the erg's own, or cube-law where a piece recorded none.",
            Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md).padding(bottom = AppTheme.Spacing.sm), style = AppTheme.Typography.caption2, color = AppTheme.Palette.textSecondary,
        )
    }
}
