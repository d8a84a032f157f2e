package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppInsertionRow
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.TagStyle
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import java.time.Instant

@Composable
fun ClubSeriesAdminPage(
    summary: SeriesSummary,
    series: SeriesSummary,
    places: List<ClubWorkoutItem>,
    clubColour: String,
    onBack: () -> Unit,
    onChanged: () -> Unit,
) {
    // A series with no release mode is treated as Custom, so the Custom row shows as current.
    val mode = summary.releaseMode ?: ReleaseMode.Custom
    // Holds the mode whose switch or schedule flow is pending; null means none is open.
    val switching = remember { mutableStateOf<ReleaseMode?>(null) }
    val editing = remember { mutableStateOf<ClubWorkoutItem?>(null) }
    val adding = remember { mutableStateOf(false) }
    val removing = remember { mutableStateOf<ClubWorkoutItem?>(null) }
    val schedule = ClubSchedule.from(summary.schedule)
    // Read once per composition, so every workout row compares against the same instant.
    val now = Instant.now()
    val runner = AdminRunner(onChanged)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
    ) {
        bandedPlainRow("head", first = false) {
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(
                    summary.name,
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.inkMuted,
                )
                AppText("Series settings", style = AppTheme.Typography.pageTitle)
                AppTag(mode.label, kind = TagKind.Club(clubColour), style = TagStyle.Inline)
                AppText(
                    adminSeriesSubline(summary, mode, schedule),
                    style = AppTheme.Typography.subheadline,
                    color = AppTheme.Palette.textSecondary,
                )
            }
        }

        bandHeader("Release", key = "band-release")
        // The order is fixed: Sequence is always the first row in the band.
        listOf(ReleaseMode.Sequence, ReleaseMode.Custom).forEachIndexed { i, m ->
            bandedRow(key = "mode-${m.raw}", first = i == 0) {
                val current = m == mode
                // Switching to Sequence is blocked once its workouts have results.
                val blocked = !current && m == ReleaseMode.Sequence && !summary.canSwitchToSequence
                // Tapping the current mode does nothing. The remember keys make the lambda follow
                // the mode when it changes.
                AdminChoiceRow(m.label, current, remember(current, m) { { if (!current) switching.value = m } },
                    hint = when {
                        current -> "Current"
                        blocked -> "Not once its workouts have results"
                        else -> "Switch — see what moves first"
                    },
                    blocked = blocked,
                )
            }
        }

        // This row reuses the switching flow with the current mode, so picking the mode already in
        // force means editing its schedule.
        bandedRow(key = "change-schedule") {
            Row(
                modifier = Modifier
                    .clickable(
                        role = Role.Button,
                        onClick = remember(mode) { { switching.value = mode } },
                    )
                    .clubMenuRow(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    if (mode == ReleaseMode.Sequence) "Change the rhythm" else "Change the series' dates",
                    style = AppTheme.Typography.subheadline,
                    modifier = Modifier.weight(1f),
                )
                NavigationChevron()
            }
        }

        bandHeader(
            "The workouts",
            trailing = places.size.takeIf { it > 0 }?.toString(),
            key = "band-places",
        )
        // Row keys come from item.id, so ids must be unique within places; LazyColumn rejects
        // duplicate keys.
        places.forEachIndexed { i, item ->
            bandedRow(key = "place-${item.id}", first = i == 0) { placeRowContent(item, series, mode, now, schedule, summary, clubColour, editing, removing) }
        }
        // The add row opens the band only when no workout rows come before it.
        bandedRow(key = "add-workout", first = places.isEmpty()) {
            Box(Modifier.fillMaxWidth().appSectionBody()) {
                // Adding is disabled while the runner is busy.
                AppInsertionRow(
                    "Add workout",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            enabled = !runner.busy,
                            role = Role.Button,
                            onClick = remember { { adding.value = true } },
                        ),
                )
            }
        }
    }

}
