package app.zenmerex.android.ui.history

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density

import app.zenmerex.android.R
import app.zenmerex.android.domain.ExportCard
import app.zenmerex.android.domain.SegmentFacts
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.SessionSegment
import app.zenmerex.android.domain.SessionSummary
import app.zenmerex.android.domain.SessionTime
import app.zenmerex.android.domain.Split
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.AppText

import kotlin.math.max

/** The shareable summary card: masthead, title, interval bar, metrics strip, splits table, date line
 *  and sign-off, laid out on a fixed-width card over a painted backdrop. Reuses [ExportCard] for the
 *  data formatting. */
@Composable
fun SessionSummaryCard(
    session: Session,
    title: String,
    splits: List<Split>,
    pb5kSeconds: Int?,
    modifier: Modifier = Modifier,
    segments: List<SessionSegment> = emptyList(),
) {
    // Per-segment facts, only when the session has more than one segment.
    val parts = remember(segments) {
        if (segments.size > 1) segments.map { it to SegmentFacts.of(it) } else emptyList()
    }
    // Keep the current density but pin the font scale to 1, so the card looks the same at any
    // system font size.
    val density = LocalDensity.current
    ZenmeRexTheme(true) {
    CompositionLocalProvider(LocalDensity provides Density(density.density, 1f)) {
    Box(modifier.width(AppTheme.Card.width)) {
        // Ground comes first so the content column is drawn on top of it.
        Ground()
        Column(Modifier.fillMaxWidth().padding(AppTheme.Spacing.md)) {
        Masthead()
        Rule()
        TitleBlock(session, title)
        Bar(splits = splits, pb5kSeconds = pb5kSeconds)
        Metrics(session, splits)
        // Segmented sessions get one row per segment followed by its splits; others the plain table.
        Table(splits, parts, pb5kSeconds)
        DateLine(session)
        SignOff()
        }
    }
    }
    } // ZenmeRexTheme
}

/** The card's backdrop: a flat ground colour with soft radial washes on top, clipped to the card. */
@Composable
private fun BoxScope.Ground() {
    // Sizes are converted to px with the draw scope's density.
    Box(Modifier.matchParentSize().clipToBounds().drawBehind {
        // The flat ground is painted before the washes so their alpha blends over it.
        drawRect(AppTheme.Card.ground)
        // Scale the wash sizes by the drawn width relative to the card's nominal width.
        val fit = size.width / AppTheme.Card.width.toPx() * (AppTheme.Card.width.value / 390f)
        AppTheme.Card.washes.forEach { w ->
            val ww = w.width.toPx() * fit
            val wh = w.height.toPx() * fit
            // cx and cy are fractions of the drawn size, so washes stay in place at any card
            // width.
            val center = Offset(size.width * w.cx, size.height * w.cy)
            // Draw a radial circle of radius r and scale it non-uniformly around its centre so it
            // covers a ww × wh ellipse.
            val r = max(ww, wh) / 2f
            // r is half the larger side, so one scale factor is always 1 and the other is at most
            // 1. For example, ww = 200 and wh = 100 give r = 100 and a scale of (1, 0.5). The
            // gradient radius r * extent sets where the fade reaches zero: an extent below 1 ends
            // it inside the circle.
            withTransform({ scale(ww / (2f * r), wh / (2f * r), center) }) {
                drawCircle(
                    brush = Brush.radialGradient(
                        0f to w.color.copy(alpha = w.alpha),
                        1f to w.color.copy(alpha = 0f),
                        center = center, radius = r * w.extent,
                    ),
                    radius = r,
                    center = center,
                )
            }
        }
    })
}

/** The card's splits table. Without segment parts it is the plain [SplitsTable] (if there are any
 *  splits); otherwise one shared header row, then for each segment its [SegmentGroupRow] followed by
 *  that segment's splits. */
@Composable
private fun Table(
    splits: List<Split>,
    parts: List<Pair<SessionSegment, SegmentFacts>>,
    pb5kSeconds: Int?,
) {
    // Empty parts covers both no segments and a single segment, so both get the plain table.
    if (parts.isEmpty()) {
        if (splits.isNotEmpty()) {
            SplitsTable(splits = splits, pb5kSeconds = pb5kSeconds, stripeBleed = AppTheme.Spacing.md)
        }
        return
    }
    Column {
        // The header is drawn once here, so each segment's table below passes showsHeader = false.
        SplitsTableHeaderRow(stripeBleed = AppTheme.Spacing.md)
        // Only groups after the first draw a top rule, because the first sits directly under the
        // header row.
        parts.forEachIndexed { idx, (segment, facts) ->
            SegmentGroupRow(
                segment = segment,
                facts = facts,
                ink = AppTheme.Card.ink,
                mutedInk = AppTheme.Card.faint,
                wash = AppTheme.Card.rowWash,
                rule = AppTheme.Card.hair,
                showsRule = idx > 0,
            )
            // A segment with no splits still shows its group row, just without a table under it.
            if (facts.splits.isNotEmpty()) {
                SplitsTable(
                    splits = facts.splits, pb5kSeconds = pb5kSeconds, roles = facts.roles,
                    stripeBleed = AppTheme.Spacing.md, showsHeader = false,
                )
            }
        }
    }
}

@Composable
private fun Masthead() {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.smPlus, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.brand_icon), contentDescription = null,
            modifier = Modifier.size(AppTheme.Card.iconSize).clip(AppTheme.Shape.continuous(AppTheme.Card.iconRadius)),
            contentScale = ContentScale.Crop,
        )
        AppText("ZenmeRex", style = AppTheme.Typography.title3.copy(fontWeight = FontWeight.SemiBold))
    }
}

@Composable
private fun Rule() {
    Box(
        Modifier.padding(vertical = AppTheme.Spacing.smPlus).fillMaxWidth().height(AppTheme.Spacing.hairline)
            .background(Brush.horizontalGradient(listOf(Color.Transparent, AppTheme.Card.ruleInk, Color.Transparent))),
    )
}

@Composable
private fun TitleBlock(session: Session, title: String) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppText(title, Modifier.fillMaxWidth(), style = AppTheme.Typography.title2.copy(fontWeight = FontWeight.Bold), textAlign = TextAlign.Center)
        AppText(subline(session), Modifier.fillMaxWidth(), style = AppTheme.Typography.caption, color = AppTheme.Card.muted, textAlign = TextAlign.Center)
    }
}

private fun subline(session: Session): String {
    // The elapsed time and subline go through ExportCard, so the card shows the same figures as
    // the export.
    val elapsed = ExportCard.elapsedSeconds(session.elapsedSeconds, session.startedAt, session.endedAt)
    return ExportCard.subline(elapsed, session.totalMeters)
}

@Composable
private fun Bar(splits: List<Split>, pb5kSeconds: Int?) {
    Column(
        Modifier.padding(top = AppTheme.Spacing.smPlus, bottom = AppTheme.Spacing.md).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        IntervalBarView(
            segments = ExportCard.barSegments(splits.map { it.exportRow() }, pb5kSeconds),
        )
        // The caption counts every split passed in, not per segment.
        AppText(shapeCaption(splits), style = AppTheme.Typography.caption2, color = AppTheme.Card.muted)
    }
}

private fun shapeCaption(splits: List<Split>): String {
    // A null rest counts as no rest. Only splits with a positive rest are counted.
    val rests = splits.count { (it.restSeconds ?: 0.0) > 0 }
    // e.g. "5 intervals · 4 rests"; the rest part only when there are rests.
    val intervals = "${splits.size} interval${if (splits.size == 1) "" else "s"}"
    // With no splits this reads "0 intervals". With one split and one rest it reads "1 interval ·
    // 1 rest".
    return if (rests > 0) "$intervals · $rests rest${if (rests != 1) "s" else ""}" else intervals
}

@Composable
private fun Metrics(session: Session, splits: List<Split>) {
    // Pace comes from the split totals, while power and heart rate come from the session summary.
    // Any missing value shows as "—".
    val totals = ExportCard.totals(splits.map { it.exportRow() })
    val cells = listOf(
        (SessionSummary.avgPower(session)?.toString() ?: "—") to "avg W",
        totals.pace to "avg /500",
        (SessionSummary.avgHR(session)?.toString() ?: "—") to "avg ♥",
        (session.totalCalories?.toString() ?: "—") to "cal",
    )
    Row(
        Modifier.padding(bottom = AppTheme.Spacing.smPlus).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xsPlus),
        verticalAlignment = Alignment.Top,
    ) {
        // Four equal-weight cells share the row's width. The text stays on one line and relies on
        // minScale instead of wrapping.
        cells.forEach { (value, label) ->
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline), horizontalAlignment = Alignment.Start) {
                // "tnum" requests tabular figures, so digits have equal widths across the cells.
                AppText(value, maxLines = 1, softWrap = false, minScale = 0.5f, style = AppTheme.Typography.title3.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum"))
                AppText(label, maxLines = 1, softWrap = false, minScale = 0.7f, style = AppTheme.Typography.caption2, color = AppTheme.Card.muted)
            }
        }
    }
}

@Composable
private fun DateLine(session: Session) {
    AppText(
        SessionTime.dateTime(session.startedAt, session.timeZoneIdentifier),
        Modifier.padding(top = AppTheme.Spacing.smPlus).fillMaxWidth(),
        style = AppTheme.Typography.caption, color = AppTheme.Card.muted, textAlign = TextAlign.Center,
    )
}

@Composable
private fun SignOff() {
    Column(
        Modifier.padding(top = AppTheme.Spacing.md).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Brand mark, tinted with the card's ink colour.
        Image(
            painter = painterResource(R.drawable.brand_mark), contentDescription = null,
            modifier = Modifier.height(AppTheme.Card.markHeight), contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(AppTheme.Card.ink),
        )
        AppText("summary-card.example", style = AppTheme.Typography.caption2)
    }
}
