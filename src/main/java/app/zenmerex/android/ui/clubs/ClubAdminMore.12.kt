package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.sync.ClubPulse
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.bandedPlainRow
import java.util.UUID

/** "Pulse": one read of how the club is engaged this week. The pulse is fetched once per club
 *  through [SyncClient.fetchClubPulse], unless a preview pulse is given. */
@Composable
fun ClubPulseView(
    clubId: UUID,
    clubName: String,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    previewPulse: ClubPulse? = null,
) {
    // Keyed on clubId, so switching clubs drops the previous pulse and failure flag and shows the
    // loading row again.
    var pulse by remember(clubId) { mutableStateOf<ClubPulse?>(null) }
    var failed by remember(clubId) { mutableStateOf(false) }
    val shown = previewPulse ?: pulse
    // While the view stays composed on the same clubId, a failed fetch is not retried.
    LaunchedEffect(clubId) {
        // A preview pulse stands in for the fetch, and without a client nothing is requested.
        if (client == null || previewPulse != null) return@LaunchedEffect
        // Any exception from the fetch becomes the failure row.
        runCatching { client.fetchClubPulse(clubId) }
            .onSuccess { pulse = it }
            .onFailure { failed = true }
    }
    LazyColumn(
        modifier = appBandedList(modifier),
    ) {
        clubPageHead {
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(
                    text = clubName,
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.inkMuted,
                )
                AppText(
                    text = "Pulse",
                    style = AppTheme.Typography.pageTitle,
                )
            }
        }
        when {
            // A pulse in hand takes precedence over the failure flag.
            shown != null -> pulseContent(shown)
            failed -> bandedPlainRow("failed", divider = false) {
                AppText(
                    text = "Couldn't load the pulse.",
                    color = AppTheme.Palette.inkMuted,
                )
            }
            else -> bandedPlainRow("loading") {
                AppText(
                    text = "Loading…",
                    color = AppTheme.Palette.inkMuted,
                )
            }
        }
    }
}

/** The four figure rows, each a value paired with its prose line. */
internal fun pulseFigures(p: ClubPulse): List<Pair<String, String>> = listOf(
    "${p.rowed} of ${p.memberCount}" to "members rowed a club workout",
    "${p.sessionsWeek}" to "sessions · ${p.sessionsLastWeek} last week",
    "${DistanceDisplay.groupedMetres(p.metresWeek)} m" to "rowed at club workouts",
    "${p.counted} of ${p.total}" to "sessions counted for a series",
)

/**
 * For example, opened 3, places 5, fullPct 40, partPct 20 and average 55 give "3 of 5 open · 40 %
 * have done all · 20 % some · average 55 %".
 */
internal fun pulseSeriesLine(s: ClubPulse.Series): String =
    "${s.opened} of ${s.places} open · ${s.fullPct} % have done all · " +
        "${s.partPct} % some · average ${s.average} %"
