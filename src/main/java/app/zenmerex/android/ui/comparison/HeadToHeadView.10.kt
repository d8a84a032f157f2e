package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import app.zenmerex.android.sync.PieceHeadToHead
import app.zenmerex.android.sync.PiecePart

// Header and value rows of the split table.
// Helpers used here, declared elsewhere in this file:
// private fun RowScope.Lead(content: @Composable () -> Unit)
// private fun RowScope.Trail(content: @Composable () -> Unit)
// private fun boundaryLabel(value: Double, axis: String): String
// private fun HeadToHeadModel.primaryString(pace: Double?, watts: Int?): String
// private fun HeadCell(text: String, style: TextStyle, align: TextAlign)
// private fun Figure(text: String, style: TextStyle)
// private fun Stacked(mine: String?, theirs: String?, style: TextStyle)
// private fun PrimaryDelta(model: HeadToHeadModel, aPace: Double?, bPace: Double?, aW: Int?, bW: Int?, style: TextStyle)
// private fun TotalCell(a: Double?, b: Double?, byDistance: Boolean, style: TextStyle)
@Composable
private fun RowScope.splitRowHeaders(
    hasHr: Boolean,
    headStyle: TextStyle,
    model: HeadToHeadModel,
    byDistanceTotal: Boolean,
) {
    Lead { HeadCell("Part", headStyle, TextAlign.Start) }
    // The label follows model.primary, the same choice primaryString uses for the values in this
    // column.
    Trail { HeadCell(if (model.primary == HeadToHeadPrimary.Pace) "/500" else "W", headStyle, TextAlign.End) }
    Trail { HeadCell("Δ", headStyle, TextAlign.End) }
    Trail { HeadCell("spm", headStyle, TextAlign.End) }
    // The heart-rate column appears only when hasHr is set. The value rows must get the same flag,
    // or every later cell shifts one column.
    if (hasHr) Trail { HeadCell("♥", headStyle, TextAlign.End) }
    // Pass the same byDistanceTotal that TotalCell gets, so the label matches the figures.
    Trail { HeadCell(if (byDistanceTotal) "Dist · Δ" else "Total · Δ", headStyle, TextAlign.End) }
}

/**
 * Cells must stay in the same order as splitRowHeaders, one for one, or values land under the
 * wrong headers.
 */
@Composable
private fun RowScope.splitRowValues(
    hasHr: Boolean,
    p: PiecePart,
    answer: PieceHeadToHead,
    body: TextStyle,
    model: HeadToHeadModel,
    byDistanceTotal: Boolean,
) {
    Lead { Figure(boundaryLabel(p.boundary, answer.axis), body) }
    // Each column stacks side a over side b. A null spm or HR reaches Stacked as null.
    Trail { Stacked(model.primaryString(p.aPace, p.aWatts), model.primaryString(p.bPace, p.bWatts), body) }
    Trail { PrimaryDelta(model, p.aPace, p.bPace, p.aWatts, p.bWatts, body) }
    Trail { Stacked(p.aSpm?.toString(), p.bSpm?.toString(), body) }
    if (hasHr) Trail { Stacked(p.aHr?.toString(), p.bHr?.toString(), body) }
    Trail { TotalCell(p.aTotal, p.bTotal, byDistanceTotal, body) }
}
