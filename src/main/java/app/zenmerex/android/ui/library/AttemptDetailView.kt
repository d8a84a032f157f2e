package app.zenmerex.android.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.composables.icons.lucide.ArrowUpRight
import com.composables.icons.lucide.ChartLine
import com.composables.icons.lucide.Lucide
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.appListBand
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.fixedLineBox
import app.zenmerex.android.ui.shared.fixedSp
import app.zenmerex.android.ui.shared.WorkoutActionRowLabel
import java.util.Locale

/**
 * An attempt's detail:
 *
 *  - **Figures** — a flush-left 4-cell strip (smart power, pace /500,
 *    avg HR, completion); the value reads dark and semibold
 *    (`AppTheme.Control.sessionStatValue`), labels stay quiet caps.
 *  - **Rep bar** — the attempt's rep bar, compared against the 5k PB.
 *  - **Actions** — the contextual-nav list band: compare + open session.
 */
@Composable
fun AttemptDetailView(
    attempt: WorkoutAttempt,
    workoutTitle: String,
    pb5kSeconds: Int?,
    modifier: Modifier = Modifier,
    onCompare: (() -> Unit)? = null,
    onOpenSession: (() -> Unit)? = null,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Figures(attempt)
        RepBar(attempt, pb5kSeconds, Modifier.padding(top = AppTheme.Spacing.smPlus))
        Actions(
            attempt = attempt,
            onCompare = onCompare,
            onOpenSession = onOpenSession,
            modifier = Modifier.padding(top = AppTheme.Spacing.sm),
        )
    }
}

// ── Figures — the 4-cell strip (labels below values; power, pace, hr, done) ──

/**
 * The four-cell top strip — label BELOW a bold value, cells flush-left and
 * spread to fill the frame.
 *
 * Power is the SMART average, falling back to the attempt's value when the
 * smart average is missing.
 */
@Composable
private fun Figures(attempt: WorkoutAttempt) {
    data class Cell(val label: String, val text: String, val color: Color? = null)

    val smartWatt = attempt.smartAvgWatt
    // Smart average first, then the attempt's value rounded half away from zero (212.5 → 213),
    // then a dash when both are missing.
    val powerText = smartWatt?.let { PowerDisplay.string(it) }
        ?: attempt.value?.let { PowerDisplay.string(Rounding.halfAwayFromZeroToInt(it)) }
        ?: "—"
    val paceText = attempt.avgPace?.let { PaceMath.formatTenths(it) } ?: "—"
    val heartText = attempt.avgHr?.toString() ?: "—"
    // A missing completion reads as a full 1.0.
    val doneText = CompletionDisplay.string(attempt.completion ?: 1.0)

    val cells = listOf(
        Cell("smart ø w", powerText),
        Cell("ø /500 m", paceText),
        Cell("ø ♥", heartText, color = AppTheme.Palette.heart),
        Cell("done", doneText),
    )

    // Tabular figures keep digits equal width, so values don't shift sideways as numbers change.
    val valueStyle = TextStyle(
        fontSize = fixedSp(AppTheme.Control.sessionStatValue.value),
        fontWeight = FontWeight.SemiBold,
        fontFeatureSettings = "tnum",
        lineHeight = fixedLineBox(AppTheme.Control.sessionStatValue.value),
    )

    Row(
        modifier = Modifier.fillMaxWidth().padding(top = AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        cells.forEach { cell ->
            Column(
                modifier = Modifier.weight(1f).alignByBaseline(),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                horizontalAlignment = Alignment.Start,
            ) {
                // A single unwrapped line that may shrink to 60% keeps long values such as paces
                // inside a quarter cell instead of wrapping.
                AppText(
                    cell.text,
                    style = valueStyle,
                    color = cell.color ?: AppTheme.Palette.ink,
                    maxLines = 1,
                    softWrap = false,
                    minScale = 0.6f,
                )
                AppText(cell.label.uppercase(), style = AppTheme.Typography.sectionLabel, color = AppTheme.Palette.inkFaint, maxLines = 1, softWrap = false, minScale = 0.6f)
            }
        }
    }
}

// ── Actions — the contextual-nav list band, under the figures ───────────────

/**
 * The actions band. Compare first, open second. Renders nothing when
 * neither target exists.
 */
@Composable
private fun Actions(
    attempt: WorkoutAttempt,
    onCompare: (() -> Unit)?,
    onOpenSession: (() -> Unit)?,
    modifier: Modifier,
) {
    // Returning before the band keeps an empty, padded band from drawing when no row would show.
    if (onCompare == null && onOpenSession == null) return
    // A PB attempt is already the best, so its compare row points at another attempt instead.
    val compareTitle = if (attempt.isPb) "Compare with another attempt" else "Compare with your best"
    AttemptActionBand(compareTitle, onCompare, onOpenSession, modifier)
}

/**
 * The navigation-list band under a contextual block — bled out horizontally
 * past the content margin, hairline-divided rows with tapped reading. Rows
 * with no handler don't render.
 */
@Composable
fun AttemptActionBand(
    compareTitle: String,
    onCompare: (() -> Unit)?,
    onOpenSession: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Column(modifier.bleedHorizontally(AppTheme.Spacing.md).appListBand(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (onCompare != null) {
            WorkoutActionRowLabel(
                compareTitle, Lucide.ChartLine,
                modifier = Modifier.fillMaxWidth().appPress(AppPress.Row, onClick = onCompare)
                    .heightIn(min = AppTheme.Control.actionRowHeight)
                    .padding(horizontal = AppTheme.Spacing.md),
            )
            // A hairline only between TWO live rows; a single row stands bare.
            if (onOpenSession != null) HairlineDivider(AppTheme.Palette.separator)
        }
        // Checked independently of the compare row, so this row can stand alone.
        if (onOpenSession != null) {
            WorkoutActionRowLabel(
                "Open that session", Lucide.ArrowUpRight,
                modifier = Modifier.fillMaxWidth().appPress(AppPress.Row, onClick = onOpenSession)
                    .heightIn(min = AppTheme.Control.actionRowHeight)
                    .padding(horizontal = AppTheme.Spacing.md),
            )
        }
    }
}

/**
 * Widens the content by [bleed] on both sides (when the width is bounded)
 * while reporting the original width, so it extends past the parent's margins.
 */
fun Modifier.bleedHorizontally(bleed: Dp): Modifier = this.then(
    Modifier.layout { measurable, constraints ->
        val e = bleed.roundToPx()
        // Widens the measured width by the bleed on each side, e.g. maxWidth 360 px with a 16 px
        // bleed gives a 392 px child. An unbounded width is passed through without widening.
        val w = if (constraints.hasBoundedWidth) constraints.maxWidth + e * 2 else constraints.maxWidth
        val placeable = measurable.measure(constraints.copy(minWidth = w, maxWidth = w))
        // Reports the parent's own width, so siblings and the parent still see 360 px while the
        // child overhangs.
        layout(constraints.maxWidth, placeable.height) {
            // Shifting left by one bleed centres the wider child, e.g. 16 px past each edge.
            placeable.place(-e, 0)
        }
    }
)
