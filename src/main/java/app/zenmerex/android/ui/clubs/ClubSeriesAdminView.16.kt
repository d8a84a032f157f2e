package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.DayField
import app.zenmerex.android.sync.PlacementChange
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesPlacement
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.IntervalBarView
import java.time.LocalDate
import java.util.UUID

/**
 * Sends the sheet's choice for this workout in this series and calls onDone only after the work
 * handed to runner finishes. With no client it returns at once, and onDone is never called.
 */
private fun submitPlacement(
    client: SyncClient?,
    runner: AdminRunner,
    ownDates: MutableState<Boolean>,
    opens: MutableState<LocalDate?>,
    closes: MutableState<LocalDate?>,
    clubId: UUID,
    series: SeriesSummary,
    workout: ClubWorkoutItem,
    asksAboutAlwaysOpen: Boolean,
    keeping: Boolean,
    onDone: () -> Unit,
) {
    val client = client ?: return
    // Own dates send the chosen window (a missing date keeps the current one); otherwise the
    // placement simply follows the series.
    val mode = if (ownDates.value) {
        PlacementChange.Dates(
            opens = opens.value?.let(DayField::Set) ?: DayField.Keep,
            closes = closes.value?.let(DayField::Set) ?: DayField.Keep,
        )
    } else {
        PlacementChange.Add
    }
    // The always-open flags are passed whichever mode was chosen.
    runner.run(
        { applyPlacement(client, clubId, series, workout, mode, alwaysOpen = asksAboutAlwaysOpen, keepAlwaysOpen = keeping) },
        { onDone() },
    )
}

/**
 * Reads and writes state owned by the caller, so choices survive recomposition and reach
 * submitPlacement.
 */
@Composable
private fun PlacementSheetBody(
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    asksAboutAlwaysOpen: Boolean,
    keeping: Boolean,
    others: List<SeriesPlacement>,
    schedule: ClubSchedule,
    place: Int?,
    mode: ReleaseMode,
    ownDates: MutableState<Boolean>,
    opens: MutableState<LocalDate?>,
    closes: MutableState<LocalDate?>,
    keepOpen: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        AppText(
            text = workout.title,
            style = AppTheme.Typography.title2.copy(fontWeight = FontWeight.Black),
        )
        // A workout with no blocks shows only its title.
        if (workout.blocks.isNotEmpty()) {
            IntervalBarView(workout = workout.asTemplate())
        }

        Column(
            modifier = Modifier.bleed(AppTheme.Spacing.md),
        ) {
            ClubMenuSection(title = "When", content = {
                // A sequence workout opens on the series' rhythm; any other stays open for as
                // long as the series.
                val seriesDates = listOfNotNull(
                    place?.let { "Place $it" },
                    if (mode == ReleaseMode.Sequence) "opens on the series' rhythm" else "open for as long as the series",
                ).joinToString(" · ")
                AdminChoiceRow(title = "Follow the series", selected = !ownDates.value, onClick = { ownDates.value = false }, subtitle = seriesDates)
                ClubMenuDivider()
                AdminChoiceRow(title = "Own dates", selected = ownDates.value, onClick = { ownDates.value = true }, subtitle = "Pick when it opens and closes")
                if (ownDates.value) {
                    ClubMenuDivider()
                    WindowRows(
                        opens = opens.value,
                        onOpens = { opens.value = it },
                        closes = closes.value,
                        onCloses = { closes.value = it },
                    )
                }
            })

            if (asksAboutAlwaysOpen) {
                ClubMenuSection(title = "Always open", content = {
                    alwaysOpenContent(keeping = keeping, series = series, keepOpen = keepOpen)
                })
            }

            if (others.isNotEmpty()) {
                ClubMenuSection(title = "Also in", content = {
                    others.forEachIndexed { index, other ->
                        if (index > 0) ClubMenuDivider()
                        AlsoInRow(placement = other, schedule = schedule)
                    }
                })
            }
        }
    }
}
