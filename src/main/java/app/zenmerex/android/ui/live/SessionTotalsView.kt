/*
 * Renders a rowing session's running totals as a set of labelled cells, switching between a single
 * landscape row and a portrait grid of two rows of three. `cells` turns a `SessionTotals` into
 * numbered `TotalsCell`s, and `SessionTotalsView` places them by id. `CellView` draws each cell as
 * an optional prefix, the value and an optional suffix. Short prefixes, units and icons go in
 * `Satellite`, a fixed-width slot, so values in the same column line up.
 */
package app.zenmerex.android.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.CapLabel

import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Heart
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Watch

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A rendered totals cell; [id] places it in the portrait grid. */
private data class TotalsCell(
    val id: Int,
    val prefixGlyph: ImageVector? = null,
    val prefixText: String? = null,
    val value: String,
    val suffixText: String? = null,
    val suffixGlyph: ImageVector? = null,
    val dimmed: Boolean = false,
    val glyphTintWarning: Boolean = false,
    val accessibility: String,
)

/**
 * The pattern gives a 24-hour, zero-padded time that does not depend on locale, e.g. 7:05 pm
 * becomes "19:05".
 */
private val TIME_OF_DAY = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

@Composable
fun SessionTotalsView(totals: SessionTotals, modifier: Modifier = Modifier, landscape: Boolean = false) {
    /**
     * Ids 0 to 6 are unique, so `associateBy` drops no cell.
     */
    val items = cells(totals, landscape)
    val byId = items.associateBy { it.id }

    // Portrait 3-across: ELAPSED/ØW/DIST · TIMER/ØHR/CAL
    val rows = listOf(
        listOf(0, 3, 2),
        listOf(1, 4, 5),
    )
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.smPlus).padding(top = AppTheme.Spacing.xs),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // In landscape every cell appears in build order. Equal weighted spacers on both sides of
        // each cell share out the spare width, and `return@Column` skips the portrait grid.
        if (landscape) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                items.forEach { cell -> Spacer(Modifier.weight(1f)); CellView(cell); Spacer(Modifier.weight(1f)) }
            }
            return@Column
        }
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), horizontalAlignment = Alignment.Start) {
            rows.forEachIndexed { r, ids ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    ids.forEach { id ->
                        val cell = byId[id] ?: return@forEach
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            // Only the TIMER slot in the second row gets this treatment. The
                            // `byId[0]` check guards the `!!` below.
                            if (r == 1 && id == 1 && byId[0] != null) {
                                // An invisible copy of the ELAPSED cell sizes the slot so
                                // TIMER lines up with ELAPSED above it.
                                Box(contentAlignment = Alignment.CenterStart) {
                                    // `alpha(0f)` still measures and places the ELAPSED cell but
                                    // draws nothing, so the enclosing Box is at least as wide as
                                    // ELAPSED.
                                    Box(Modifier.alpha(0f), contentAlignment = Alignment.TopStart) { CellView(byId[0]!!) }
                                    CellView(cell)
                                }
                            } else {
                                CellView(cell)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The order of the adds is the order of the landscape row. The portrait grid ignores it and uses
 * `rows` instead.
 */
private fun cells(t: SessionTotals, landscape: Boolean): List<TotalsCell> = buildList {
    add(TotalsCell(0, prefixGlyph = Lucide.Clock, value = LiveFormat.hms(t.elapsedSeconds), suffixText = "ELAPSED", accessibility = "Elapsed"))
    // When paused, the value is dimmed, the clock icon takes the warning tint, and the spoken
    // label says "held".
    add(TotalsCell(1, prefixGlyph = Lucide.Clock, value = LiveFormat.hms(t.activeSeconds), suffixText = "TIMER", dimmed = t.isPaused, glyphTintWarning = t.isPaused, accessibility = if (t.isPaused) "Rowing time, held" else "Rowing time"))
    // Metres are rounded half away from zero before grouping, e.g. 1234.5 becomes 1235.
    add(TotalsCell(2, value = DistanceDisplay.groupedMetres(Rounding.halfAwayFromZeroToInt(t.metres)), suffixText = "m", accessibility = "Distance in metres"))
    add(TotalsCell(3, prefixText = "ø", value = LiveFormat.metric(t.avgWatts), suffixText = "W", accessibility = "Average watts"))
    add(TotalsCell(4, prefixText = "ø", value = LiveFormat.metric(t.avgHR), suffixGlyph = Lucide.Heart, accessibility = "Average heart rate"))
    add(TotalsCell(5, value = t.calories.toString(), suffixText = "cal", accessibility = "Calories"))
    // The time-of-day cell exists only in landscape and only when `timeOfDay` is non-null, so
    // portrait never has an id 6.
    t.timeOfDay?.let { if (landscape) add(TotalsCell(6, prefixGlyph = Lucide.Watch, value = TIME_OF_DAY.format(it), dimmed = true, accessibility = "Time of day")) }
}

@Composable
private fun CellView(cell: TotalsCell) {
    val ink = AppTheme.Palette.liveLabelInk
    val warning = AppTheme.Palette.warning
    Row(
        modifier = Modifier.wrapContentWidth().clearAndSetSemantics { contentDescription = cell.accessibility; stateDescription = cell.value },
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The prefix hugs the value from the left. The warning tint applies only here, never to
        // the suffix.
        Satellite(cell.prefixText, cell.prefixGlyph, if (cell.glyphTintWarning) warning else ink, Alignment.CenterEnd)
        // Placeholder and dimmed values use the label ink.
        AppText(cell.value, style = AppTheme.Typography.metricSub, color = if (cell.value == "—" || cell.dimmed) ink else AppTheme.Palette.liveValueInk, maxLines = 1, softWrap = false)
        // Suffixes longer than three characters, such as "ELAPSED" and "TIMER", get a `CapLabel`
        // sized to its text. "m", "W" and "cal" (three characters) keep the fixed-width slot.
        if ((cell.suffixText?.length ?: 0) > 3) {
            CapLabel(cell.suffixText!!, ink, maxLines = 1)
        } else {
            Satellite(cell.suffixText, cell.suffixGlyph, ink, Alignment.CenterStart)
        }
    }
}

/** Fixed-width slot for a prefix, unit or glyph beside a value. */
@Composable
private fun Satellite(text: String?, glyph: ImageVector?, tint: Color, align: Alignment) {
    Box(Modifier.width(AppTheme.Totals.satelliteSlot), contentAlignment = align) {
        when {
            // A glyph wins over text. Only the heart icon is drawn filled, matched by reference
            // identity. With neither glyph nor text, the slot still takes up its width.
            glyph != null -> AppIcon(glyph, null, tint = tint, font = AppTheme.Typography.metricCaption, filled = glyph === Lucide.Heart)
            text != null -> AppText(text, style = AppTheme.Typography.metricCaption, color = tint, maxLines = 1)
        }
    }
}
