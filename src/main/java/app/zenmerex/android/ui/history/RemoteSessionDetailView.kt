/*
 * Shows a history session that exists only as an aggregate HistoryEntry, offering a download of
 * its full detail. RemoteSessionDetailView picks what to draw from the RemoteSessionState it is
 * given. Downloaded hands off to SessionDetailView. Every other state shows the summary grid, a
 * Download button and an optional error line. The state is read but never changed here: onDownload
 * is the only way out, and the caller must supply the new state.
 */
package app.zenmerex.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.StatCell
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appSectionBody

/**
 * Detail screen for a session whose full detail is not available locally.
 *
 * - Summary grid (Distance, Duration, Avg HR, Avg Watts) backed by the
 *   [HistoryEntry] aggregate.
 * - A **Download** button that calls [onDownload]; it is disabled while
 *   the download is in progress.
 * - A short explanation, plus the error message if the download failed.
 *
 * Once [state] is [RemoteSessionState.Downloaded], the full
 * [SessionDetailView] is shown instead.
 */
@Composable
fun RemoteSessionDetailView(
    entry: HistoryEntry,
    state: RemoteSessionState = RemoteSessionState.NotDownloaded,
    modifier: Modifier = Modifier,
    onDownload: () -> Unit = {},
    onOpenShape: (String) -> Unit = {},
    /** Shown under the splits of the downloaded detail. */
    newBests: @Composable () -> Unit = {},
) {
    // Returning early means the entry aggregate is ignored once downloaded. onOpenShape and
    // newBests are only passed along on this path, so they have no effect in the other states.
    if (state is RemoteSessionState.Downloaded) {
        SessionDetailView(detail = state.detail, modifier = modifier, onOpenShape = onOpenShape, newBests = newBests)
        return
    }

    // The scroll state is remembered for this Column, so the scroll position survives
    // recomposition while the state stays out of Downloaded.
    Column(
        modifier = modifier
            .fillMaxSize()
            .appGround()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionBand("Summary")
        SummaryGrid(entry)

        SectionBand("Actions")
        Column(
            Modifier.appSectionBody(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            horizontalAlignment = Alignment.Start
        ) {
            // Only Downloading disables the button. It stays enabled in NotDownloaded and Failed,
            // so tapping it after a failure calls onDownload again as a retry.
            AppButton(
                onClick = onDownload,
                variant = ButtonVariant.Primary,
                size = ButtonSize.Regular,
                fullWidth = true,
                enabled = state !is RemoteSessionState.Downloading
            ) {
                AppText("Download")
            }
            AppText(
                "This workout was recorded on another device. " +
                    "Download it to see charts, splits and export.",
                style = AppTheme.Typography.footnote,
                color = AppTheme.Palette.textSecondary
            )
            // The smart cast to Failed is what exposes message. In every other state nothing is
            // drawn below the footnote.
            if (state is RemoteSessionState.Failed) {
                AppText(
                    state.message,
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.error
                )
            }
        }
        // Trailing space after the last section so the content does not end flush at the bottom of
        // the scroll area.
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }
}

/**
 * Lays out a 2×2 grid: two full-width rows, each holding two StatCells of weight 1f, so every cell
 * gets half the row width.
 */
@Composable
private fun SummaryGrid(entry: HistoryEntry) {
    Column(
        Modifier.fillMaxWidth().appSectionBody(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth()) {
            StatCell(
                label = "Distance",
                value = DistanceDisplay.string(entry.distanceMeters),
                modifier = Modifier.weight(1f)
            )
            StatCell(
                label = "Duration",
                value = LiveFormat.hms(entry.elapsedSeconds),
                modifier = Modifier.weight(1f)
            )
        }
        Row(Modifier.fillMaxWidth()) {
            // When avgHR is null the cell shows "—" in the secondary text colour. A value such as
            // 142 shows "142" in the heart colour.
            StatCell(
                label = "Avg HR",
                value = entry.avgHR?.toString() ?: "—",
                valueColor = if (entry.avgHR == null) AppTheme.Palette.textSecondary else AppTheme.Palette.heart,
                modifier = Modifier.weight(1f)
            )
            // A null avgWatts also falls back to "—", but no valueColor is passed, so StatCell's
            // default colour is used whether or not a value is present.
            StatCell(
                label = "Avg Watts",
                value = entry.avgWatts?.toString() ?: "—",
                modifier = Modifier.weight(1f)
            )
        }
    }
}
