/*
 * Renders a workout's past results as a checklist whose selection belongs to the caller. The
 * picked set of logbook ids comes in, and every toggle sends a whole new set back through
 * onPickedChange, so no selection state lives here. PastResultsList chooses between a loading row
 * and Loaded. Loaded picks one of three outcomes from the preview and calls Group once for each
 * non-empty category. Group stacks a heading, one ResultRow per result and an optional footnote. A
 * row's checked look only changes once the caller feeds the updated set back in.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.LiveFormat

import com.composables.icons.lucide.Lock
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Square
import com.composables.icons.lucide.SquareCheck

/** Fraction of the symbol's height used as its baseline when aligning it with the row's text. */
private const val SYMBOL_BASELINE = 0.8f

/**
 * Past Concept2 Logbook results of a workout, matched by the name ErgZone
 * writes into each result.
 *
 * While loading, or before a preview exists, it shows a spinner. Otherwise
 * it shows the reason nothing can be offered, a note that nothing matched,
 * or the results grouped as new, already imported, and rowed in ZenmeRex.
 * New and imported results can be picked; taking an imported one again
 * replaces what's stored. Rowed results are locked, since the Logbook only
 * keeps their summary.
 */
@Composable
fun PastResultsList(
    preview: HistoryPreview?,
    isLoading: Boolean,
    picked: Set<Int>,
    onPickedChange: (Set<Int>) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        modifier = modifier.fillMaxWidth(),
    ) {
        // Both conditions are required, so a preview that already exists still gives way to the
        // spinner while isLoading is true, and stale results are never shown during a reload.
        if (!isLoading && preview != null) {
            Loaded(preview, picked, onPickedChange)
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.defaultMinSize(minHeight = AppTheme.ControlHeight.tap),
            ) {
                // The spinner is sized from the subheadline's point size at the current density,
                // so it matches the height of the text beside it.
                Spinner(AppTheme.Palette.textSecondary, AppTheme.Typography.subheadline.pointSize(LocalDensity.current))
                AppText(
                    "Looking in your Concept2 Logbook…",
                    style = AppTheme.Typography.subheadline,
                    color = AppTheme.Palette.textSecondary,
                )
            }
        }
    }
}

/**
 * Shows exactly one of three outcomes, checked in this order: an unavailable reason, an empty
 * result list, or the grouped results.
 */
@Composable
private fun Loaded(
    preview: HistoryPreview,
    picked: Set<Int>,
    onPickedChange: (Set<Int>) -> Unit,
) {
    // A non-null reason wins even when results is non-empty, and in that case no rows are shown at
    // all.
    val reason = preview.unavailableReason
    if (reason != null) {
        AppText(reason, style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary)
    } else if (preview.results.isEmpty()) {
        AppText(
            "No past runs of this workout in your Concept2 Logbook.",
            style = AppTheme.Typography.subheadline,
            color = AppTheme.Palette.textSecondary,
        )
        AppText(
            "Matching is by the workout's name, as ErgZone writes it into each result.",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.labelTertiary,
        )
    } else {
        // The categories always appear in a fixed order: new, imported, then rowed. An empty
        // category is skipped entirely, including its heading and footnote.
        if (preview.newResults.isNotEmpty()) {
            Group("Not in your history", preview.newResults, takeable = true, picked, onPickedChange)
        }
        if (preview.importedResults.isNotEmpty()) {
            Group(
                "Already imported",
                preview.importedResults,
                takeable = true,
                picked,
                onPickedChange,
                footnote = "Taking one again re-reads it from your Logbook and replaces what's stored.",
            )
        }
        if (preview.rowedResults.isNotEmpty()) {
            Group(
                "Rowed in ZenmeRex",
                preview.rowedResults,
                takeable = false,
                picked,
                onPickedChange,
                footnote = "Recorded on the erg, with every stroke. The Logbook only keeps a summary, so these can't be replaced from it.",
            )
        }
    }
}

/**
 * Lays out one category. The title is uppercased, so "Already imported" shows as "ALREADY
 * IMPORTED". The takeable flag applies to every row in the group alike.
 */
@Composable
private fun Group(
    title: String,
    rows: List<PastResult>,
    takeable: Boolean,
    picked: Set<Int>,
    onPickedChange: (Set<Int>) -> Unit,
    footnote: String? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        AppText(
            title.uppercase(),
            style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
            color = AppTheme.Palette.textSecondary,
            modifier = Modifier.padding(top = AppTheme.Spacing.xs),
        )
        // The rows sit flush against each other. Their minimum tap height supplies the gap between
        // them, rather than the outer column's xs spacing.
        Column {
            rows.forEach { result ->
                ResultRow(result, takeable, picked, onPickedChange)
            }
        }
        footnote?.let {
            AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.labelTertiary)
        }
    }
}

/**
 * Draws one result as a checkbox-like row. Its checked state comes from membership in picked, not
 * from any state held inside the row.
 */
@Composable
private fun ResultRow(
    result: PastResult,
    takeable: Boolean,
    picked: Set<Int>,
    onPickedChange: (Set<Int>) -> Unit,
) {
    // Membership is checked by logbookId alone, so two rows that share an id would toggle
    // together.
    val on = result.logbookId in picked
    val ink = if (takeable) AppTheme.Palette.textPrimary else AppTheme.Palette.textSecondary
    // The click target spans the full width, and it is disabled when the row is not takeable, so
    // locked rows ignore taps. Each tap builds a new set from picked: with picked {5}, tapping id
    // 5 sends {}, and tapping id 7 sends {5, 7}.
    Box(
        contentAlignment = Alignment.CenterStart,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                enabled = takeable,
                role = Role.Checkbox,
                onClick = {
                    onPickedChange(
                        if (on) picked - result.logbookId
                        else picked + result.logbookId,
                    )
                },
            )
            .defaultMinSize(minHeight = AppTheme.ControlHeight.tap),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The lock is checked before the picked state, so a non-takeable row shows the lock
            // even when its id is in picked. The alignBy places the icon's baseline at 80% of its
            // measured height, so a 20-pixel icon lines up at 16 with the text baselines.
            AppIcon(
                when {
                    !takeable -> Lucide.Lock
                    on -> Lucide.SquareCheck
                    else -> Lucide.Square
                },
                null,
                Modifier.alignBy { (it.measuredHeight * SYMBOL_BASELINE).toInt() },
                if (on) AppTheme.Palette.accent else AppTheme.Palette.textSecondary,
                AppTheme.Typography.body,
                on && takeable,
            )

            // Only the first ten characters of the date string are shown, and a shorter string is
            // shown whole. Tabular figures keep every digit the same width, so values line up from
            // row to row.
            AppText(
                result.date.take(10),
                modifier = Modifier.alignByBaseline(),
                style = AppTheme.Typography.subheadline.copy(fontFeatureSettings = "tnum"),
                color = ink,
            )

            // The tag appears only for a picked imported result, marking that taking it will
            // overwrite what is stored.
            if (result.group == PastResultGroup.Imported && on) {
                AppText(
                    "REPLACE",
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.accent,
                )
            }

            // The weighted spacer takes up all leftover width, which pushes the distance and time
            // to the row's end.
            Spacer(Modifier.weight(1f).width(AppTheme.Spacing.xs))

            // The Int conversion truncates toward zero before formatting, so 1999.9 metres is
            // passed in as 1999.
            AppText(
                DistanceDisplay.string(result.distanceMeters.toInt()),
                modifier = Modifier.alignByBaseline(),
                style = AppTheme.Typography.subheadline.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
            )
            // Elapsed seconds are formatted by LiveFormat.hms, in the same tabular style as the
            // distance beside it.
            AppText(
                LiveFormat.hms(result.elapsedSeconds),
                modifier = Modifier.alignByBaseline(),
                style = AppTheme.Typography.subheadline.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
}
