/*
 * Builds the Compose sections of a logbook import screen: a destination picker with optional merge
 * toggles, and a list of sessions that can expand to show their intervals. Nothing here holds
 * state. Each section reads a LogbookImportContext or a session list and reports taps through
 * onChoose, onToggleMerge or onToggle, so the caller must update its data and recompose before a
 * tap shows. ChoiceRow draws both the radio rows and the checkbox rows. SessionHeader and
 * IntervalRow draw each session, and draw its intervals only when the session's logbookID is in
 * the open set.
 */
package app.zenmerex.android.ui.importing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.DisclosureChevron
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.appSectionBody
import com.composables.icons.lucide.Circle
import com.composables.icons.lucide.CircleDot
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Square
import com.composables.icons.lucide.SquareCheckBig

/**
 * Destination picker for the imported sessions, followed by optional
 * toggles for further names to merge in.
 */
@Composable
fun LogbookDestinationSection(
    context: LogbookImportContext,
    modifier: Modifier = Modifier,
    onChoose: (LogbookImportContext.Destination) -> Unit = {},
    onToggleMerge: (String) -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The detail counts every destination offered, whichever one is chosen.
        SectionBand(
            title = "Put these sessions in",
            detail = "${context.destinations.size} found",
        )

        // A row is marked chosen by equality with context.destination, so if that value matches no
        // listed destination, no radio appears selected.
        context.destinations.forEach { destination ->
            val chosen = destination == context.destination
            ChoiceRow(
                chosen = chosen,
                radio = true,
                title = destination.label,
                detail = destination.detailLine,
                onClick = { onChoose(destination) },
            )
            HairlineDivider()
        }

        if (context.merges.isNotEmpty()) {
            // The suffix gives "1 more name" for one merge and "3 more names" for three; the whole
            // band is skipped when merges is empty.
            SectionBand(
                title = "Also bring in",
                detail = "${context.merges.size} more name${if (context.merges.size == 1) "" else "s"}",
            )
            context.merges.forEach { merge ->
                val isOn = context.merging.contains(merge.key)
                ChoiceRow(
                    chosen = isOn,
                    radio = false,
                    title = merge.name,
                    detail = merge.detail,
                    onClick = { onToggleMerge(merge.key) },
                )
                HairlineDivider()
            }
        }
    }
}

/**
 * Draws a tappable row whose icon and accessibility role follow radio, while chosen selects the
 * filled icon and the accent tint.
 */
@Composable
private fun ChoiceRow(
    chosen: Boolean,
    radio: Boolean,
    title: String,
    detail: String,
    onClick: () -> Unit,
) {
    // The order of the branches matters: the radio-and-chosen case must come before plain radio,
    // or a chosen radio would get the empty circle.
    val icon =
        when {
            radio && chosen -> Lucide.CircleDot
            radio -> Lucide.Circle
            chosen -> Lucide.SquareCheckBig
            else -> Lucide.Square
        }
    val accent = if (chosen) AppTheme.Palette.accent else AppTheme.Palette.textSecondary
    // The whole row is the tap target, and the minimum height keeps it at least
    // AppTheme.ControlHeight.tap tall even with short text.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(
                    role = if (radio) Role.RadioButton else Role.Checkbox,
                    onClick = onClick,
                )
                .appSectionBody()
                .defaultMinSize(minHeight = AppTheme.ControlHeight.tap),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has no content description because the title and detail text beside it carry
        // the row's meaning.
        AppIcon(vector = icon, contentDescription = null, tint = accent, font = AppTheme.Typography.title3)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(
                text = title,
                style = AppTheme.Typography.body.copy(fontWeight = FontWeight.SemiBold),
            )
            AppText(
                text = detail,
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
}

/**
 * Shows each session's header and, for the ids in open, its intervals. Because open defaults to
 * seedOpen and onToggle defaults to a no-op, a caller that supplies neither gets a fixed initial
 * expansion that taps cannot change.
 */
@Composable
fun LogbookSessionsSection(
    sessions: List<LogbookImportContext.Session>,
    modifier: Modifier = Modifier,
    open: Set<Int> = seedOpen(sessions),
    onToggle: (Int) -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionBand(
            title = "Sessions coming with this",
            detail = sessions.size.toString(),
        )
        // Taps on a session without intervals never reach onToggle, which matches the chevron
        // being drawn only for sessions with intervals.
        sessions.forEach { session ->
            SessionHeader(
                session = session,
                expanded = open.contains(session.logbookID),
                onClick = {
                    if (session.intervals.isNotEmpty()) onToggle(session.logbookID)
                },
            )
            // Expansion is keyed by logbookID, so two sessions sharing an id expand and collapse
            // together.
            if (open.contains(session.logbookID)) {
                session.intervals.forEach { IntervalRow(interval = it) }
            }
            HairlineDivider()
        }
    }
}

// A lone session starts expanded; otherwise everything starts collapsed.
fun seedOpen(sessions: List<LogbookImportContext.Session>): Set<Int> =
    if (sessions.size == 1) setOf(sessions.first().logbookID) else emptySet()

/**
 * Lays out the date and summary on the left, then an optional completion tag and, for sessions
 * with intervals, a chevron that reflects expanded.
 */
@Composable
private fun SessionHeader(
    session: LogbookImportContext.Session,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onClick)
                .appSectionBody(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
            horizontalAlignment = Alignment.Start,
        ) {
            // Date as the title, summary line underneath.
            AppText(
                text = session.date,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
            AppText(
                text = session.summary,
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
        Spacer(modifier = Modifier.width(AppTheme.Spacing.sm))
        val completion = session.completion
        // A null completion hides the tag entirely instead of showing an empty tag.
        if (completion != null) {
            // Values at or above 0.995 get the neutral tag, so 0.996 renders as Neutral and 0.99
            // as Accent.
            AppTag(
                text = CompletionDisplay.string(completion),
                kind = if (completion >= 0.995) TagKind.Neutral else TagKind.Accent,
            )
        }
        if (session.intervals.isNotEmpty()) {
            DisclosureChevron(
                isExpanded = expanded,
                font =
                    AppTheme.Typography.caption
                        .copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * Fixed widths for the index and rest columns keep those values lined up from one interval row to
 * the next.
 */
private val INDEX_COLUMN = 18.dp
private val REST_COLUMN = 58.dp

@Composable
private fun IntervalRow(interval: LogbookImportContext.Session.Interval) {
    // The extra start padding indents the interval rows under their session header.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .appSectionBody()
                .padding(start = AppTheme.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The "tnum" feature requests tabular figures, so digits share one width and the
        // right-aligned indices line up.
        AppText(
            text = interval.index.toString(),
            modifier = Modifier.width(INDEX_COLUMN),
            style =
                AppTheme.Typography.caption2
                    .copy(fontFeatureSettings = "tnum"),
            color = AppTheme.Palette.labelTertiary,
            textAlign = TextAlign.End,
        )
        AppText(
            text = interval.amount,
            style =
                AppTheme.Typography.caption
                    .copy(fontFeatureSettings = "tnum"),
        )
        // The weighted spacer takes up the leftover width, pushing the pace and rest values to the
        // right edge.
        Spacer(modifier = Modifier.weight(1f))
        // Pace is stored in tenths and formatted by PaceMath. When it is null no pace text is
        // drawn, and the rest column still sits at the right edge. Outlier intervals are tinted
        // with the error color.
        interval.pace?.let { tenths ->
            AppText(
                text = PaceMath.formatTenths(tenths),
                style =
                    AppTheme.Typography.caption
                        .copy(
                            fontWeight = FontWeight.SemiBold,
                            fontFeatureSettings = "tnum",
                        ),
                color = if (interval.outlier) AppTheme.Palette.error else AppTheme.Palette.textPrimary,
            )
        }
        // A missing rest value shows "/ —" so the fixed-width rest column is never blank;
        // otherwise the LiveFormat.mmss text is shown after the slash.
        val restPretty = interval.restSeconds?.let { "/ ${LiveFormat.mmss(it)}" } ?: "/ —"
        AppText(
            text = restPretty,
            modifier = Modifier.width(REST_COLUMN),
            style = AppTheme.Typography.caption2.copy(fontFeatureSettings = "tnum"),
            color = AppTheme.Palette.textSecondary,
            textAlign = TextAlign.End,
        )
    }
}
