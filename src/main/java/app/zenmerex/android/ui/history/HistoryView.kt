/*
 * Renders the session log from a HistoryState, showing either an empty-state message chosen by
 * sign-in status or a lazy list of rows. When signed out, the list starts with a banner that
 * offers sign-in. Each row takes its intensity band from the caller's per-type 5K PB and its
 * change against an earlier attempt from previousAttempt. previousAttempt scans the same entries
 * list and needs it ordered newest first. Row taps report the entry's id through onOpen, and every
 * sign-in button calls onSignIn.
 */
package app.zenmerex.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.AttemptDelta
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.ExportCard
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.SessionTime
import app.zenmerex.android.domain.WorkoutScoring
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.BandChip
import app.zenmerex.android.ui.shared.BandPosition
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.PBBadge
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.bandedRows
import app.zenmerex.android.ui.shared.errorFootnoteOverlay
import com.composables.icons.lucide.History
import com.composables.icons.lucide.Lucide
import java.util.UUID

/**
 * HistoryView — the sessions log. It renders the given [HistoryState], lets a row
 * open session detail and a signed-out banner hand off to sign-in. The per-type PB
 * the delta needs is supplied by the caller through [pb5kSeconds].
 */
@Composable
fun HistoryView(
    state: HistoryState,
    isSignedIn: Boolean,
    modifier: Modifier = Modifier,
    pb5kSeconds: (ErgType) -> Int? = { null },
    onOpen: (UUID) -> Unit = {},
    onSignIn: () -> Unit = {},
) {
    val entries = state.entries
    Column(
        modifier.fillMaxSize().appGround().errorFootnoteOverlay(state.errorMessage),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The empty message waits for settled, so an empty list that has not yet settled still
        // goes to LogList, which then shows only the banner when signed out.
        if (entries.isEmpty() && state.settled) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (isSignedIn) EmptyState() else SignedOutEmptyState(onSignIn)
            }
        } else {
            // weight(1f) gives the list all the Column height that is left, so the LazyColumn gets
            // bounded height to scroll in.
            LogList(entries, isSignedIn, pb5kSeconds, onOpen, onSignIn, Modifier.weight(1f))
        }
    }
}

/**
 * Empty message for a signed-in user with no sessions, with no action attached.
 */
@Composable
private fun EmptyState() {
    EmptyStateView(
        icon = Lucide.History,
        title = "Nothing rowed yet",
        message = "Every session you row lands here — what it was, how hard, and how it went.",
    )
}

/**
 * Empty message for a signed-out user, with a full-width primary button that forwards to onSignIn;
 * its text says new sessions are still recorded without sign-in.
 */
@Composable
private fun SignedOutEmptyState(onSignIn: () -> Unit) {
    EmptyStateView(
        icon = Lucide.History,
        title = "Your log lives here",
        message = "Sign in to bring back sessions from your other devices. New ones land here either way — signed in or not.",
        modifier = Modifier.fillMaxWidth(),
    ) {
        AppButton(
            onClick = onSignIn,
            variant = ButtonVariant.Primary,
            fullWidth = true,
            height = AppTheme.ControlHeight.lg,
        ) { AppText("Sign in") }
    }
}

/**
 * Caption and secondary button placed above the rows; the caption takes weight(1f) so the button
 * keeps its natural width.
 */
@Composable
private fun SignedOutBanner(onSignIn: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            "These sessions are only on this phone. Sign in to back them up.",
            Modifier.weight(1f),
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
        AppButton(text = "Sign in", onClick = onSignIn, variant = ButtonVariant.Secondary)
    }
}

/**
 * Builds the scrolling list, with an optional banner row and then one banded row per entry in the
 * given order.
 */
@Composable
private fun LogList(
    entries: List<HistoryEntry>,
    isSignedIn: Boolean,
    pb5kSeconds: (ErgType) -> Int?,
    onOpen: (UUID) -> Unit,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier.fillMaxWidth().appGround()) {
        // The banner is its own band with BandPosition.Only, so it is not grouped with the session
        // rows.
        if (!isSignedIn) {
            bandedRow(key = "signed-out-banner", position = BandPosition.Only) { SignedOutBanner(onSignIn) }
        }
        // Rows are keyed by the entry's UUID string. The PB lookup runs only for entries with an
        // ergType. previousAttempt scans the whole entries list once for each row.
        bandedRows(entries, { it.id.toString() }) { entry ->
            LogRow(
                entry,
                pb5kSeconds = entry.ergType?.let(pb5kSeconds),
                previous = previousAttempt(entry, entries),
                onOpen = onOpen,
            )
        }
    }
}

@Composable
private fun LogRow(
    entry: HistoryEntry,
    pb5kSeconds: Int?,
    previous: Pair<AttemptDelta.Value, String>?,
    onOpen: (UUID) -> Unit,
) {
    // appPress is applied before padding, so the pressable area includes the horizontal padding.
    LogRowView(
        entry,
        Modifier.fillMaxWidth()
            .appPress(AppPress.Row) { onOpen(entry.id) }
            .padding(horizontal = AppTheme.Spacing.md),
        pb5kSeconds,
        previous,
    )
}

/**
 * One log row: the intensity band of the session's pace against the 5K ([pb5kSeconds]), the
 * title with its PB badge, when and how far, and on the right the time with the change against
 * the [previous] attempt of the same workout.
 */
@Composable
internal fun LogRowView(
    entry: HistoryEntry,
    modifier: Modifier = Modifier,
    pb5kSeconds: Int? = null,
    previous: Pair<AttemptDelta.Value, String>? = null,
) {
    // A 5K's 500 m pace is its time over ten; no 5K or no distance leaves the band unplaceable.
    val band = pb5kSeconds?.takeIf { it > 0 }?.let { pb ->
        ExportCard.measuredPace(entry.elapsedSeconds, entry.distanceMeters)?.let { IntensityBand.band(it - pb / 10.0) }
    } ?: IntensityBand.Unplaceable
    // Parts that do not apply are dropped: a distance of zero or less, and completion that is null
    // or at least the threshold. A row can therefore read as just the date and time.
    val details = listOfNotNull(
        SessionTime.dateTime(entry.startedAt, entry.timeZoneIdentifier),
        entry.distanceMeters.takeIf { it > 0 }?.let { DistanceDisplay.string(it) },
        entry.completion?.takeIf { it < HistoryEntry.COMPLETE_THRESHOLD }?.let { "${CompletionDisplay.string(it)} done" },
    )
    Row(
        modifier.heightIn(min = AppTheme.Control.logRowHeight).padding(vertical = AppTheme.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The band comes from the pace computed above. A missing or non-positive PB, or no
        // measured pace, gives Unplaceable. For example, a 1200 s 5K gives 120 s per 500 m, so a
        // measured pace of 125 passes 5.0 to IntensityBand.band.
        BandChip(band, width = AppTheme.Control.logBandWidth, height = AppTheme.Control.logBandHeight)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, fill = false) lets a long title shrink and ellipsize without taking
                // all the width. The PB badge therefore stays right after the title.
                AppText(
                    entry.title,
                    Modifier.weight(1f, fill = false),
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                )
                if (entry.isPB) PBBadge()
            }
            AppText(
                details.joinToString(" · "),
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
                maxLines = 1,
            )
        }
        // The right column is end-aligned, so time and delta line up on the row's trailing edge.
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
            // Tabular figures give digits equal widths, so times in successive rows align.
            AppText(
                LiveFormat.hms(entry.elapsedSeconds),
                style = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.inkMuted,
                maxLines = 1,
                softWrap = false,
            )
            // The delta line appears only when previousAttempt found a comparable earlier session.
            previous?.let { (delta, label) ->
                AppText(
                    "${delta.text} $label",
                    style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                    color = when (delta.better) {
                        true -> AppTheme.Palette.diffGood
                        false -> AppTheme.Palette.diffBad
                        null -> AppTheme.Palette.textSecondary
                    },
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}

/**
 * [entry]'s score against the latest earlier complete session of the same workout in [entries]
 * (newest first), with that session's day; null without a workout, a score or an earlier one.
 */
internal fun previousAttempt(entry: HistoryEntry, entries: List<HistoryEntry>): Pair<AttemptDelta.Value, String>? {
    // Only sessions tied to a workout template can be compared.
    val template = entry.templateID ?: return null
    // A null completion counts as complete (1.0). A partial session gets no delta, even if an
    // earlier complete one exists.
    if ((entry.completion ?: 1.0) < HistoryEntry.COMPLETE_THRESHOLD) return null
    // firstOrNull returns the latest earlier match only because entries is newest first. A
    // candidate must have started strictly earlier, share the template, have a score and be
    // complete.
    val prior = entries.firstOrNull {
        it.startedAt < entry.startedAt && it.templateID == template && it.scoredValue != null &&
            (it.completion ?: 1.0) >= HistoryEntry.COMPLETE_THRESHOLD
    } ?: return null
    // The metric name comes from the current entry's scoring metric, not the prior one's. The when
    // must cover every WorkoutScoring.Metric case because it is used as a value.
    val metric = when (entry.scoringMetric) {
        WorkoutScoring.Metric.Time -> "time"
        WorkoutScoring.Metric.Distance -> "distance"
        WorkoutScoring.Metric.AverageWatts -> "power"
    }
    // If AttemptDelta.of returns no value, the whole function returns null and no delta line is
    // drawn.
    val delta = AttemptDelta.of(metric, prior.scoredValue, entry.scoredValue) ?: return null
    // The label names the prior session's day in its own recorded time zone, for example "vs "
    // followed by its day and month.
    return delta to "vs ${SessionTime.dayMonth(prior.startedAt, prior.timeZoneIdentifier)}"
}
