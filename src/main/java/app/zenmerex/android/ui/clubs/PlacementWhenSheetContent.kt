package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AskAndActSheetBody
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import java.time.LocalDate
import java.util.UUID

/**
 * Body of the sheet that adds [workout] to [series] as its [place]: follow the series or its own
 * dates, and — for a workout on its own and in no series — whether it stays in Always open too,
 * which starts as [keepOpenByDefault]. [timeZone] anchors the dates. [backTitle] labels the
 * dismiss button.
 */
@Composable
fun PlacementWhenSheetContent(
    clubId: UUID,
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    place: Int?,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    client: SyncClient? = null,
    timeZone: String? = null,
    backTitle: String = "Cancel",
    modifier: Modifier = Modifier,
    keepOpenByDefault: Boolean = true,
) {
    val runner = rememberAdminRunner()
    val schedule = remember(timeZone) { ClubSchedule.of(clubId, timeZone) }
    val ownDates = remember { mutableStateOf(false) }
    val opens = remember { mutableStateOf<LocalDate?>(null) }
    val closes = remember { mutableStateOf<LocalDate?>(null) }
    val keepOpen = remember { mutableStateOf(keepOpenByDefault) }
    // Only a workout on its own that sits in no series is asked whether to stay in Always open.
    val asksAboutAlwaysOpen = workout.onItsOwn && workout.isInNoSeries
    val keeping = keepOpen.value
    // A series with no release mode reads as Custom.
    val mode = series.releaseMode ?: ReleaseMode.Custom
    // The workout's other, unarchived series.
    val others = workout.series.orEmpty().filter { it.seriesId != series.id && !it.archived }
    AskAndActSheetBody(
        "Add to ${series.name}",
        "",
        null,
        null,
        "Add to ${series.name}",
        Lucide.Plus,
        // Own dates need at least one of the two.
        ownDates.value && opens.value == null && closes.value == null,
        runner.busy,
        backTitle,
        onDismiss = onDismiss,
        action = {
            submitPlacement(client, runner, ownDates, opens, closes, clubId, series, workout, asksAboutAlwaysOpen, keeping, onDone)
        },
        field = null,
        extra = {
            PlacementSheetBody(
                workout, series, asksAboutAlwaysOpen, keeping, others, schedule, place, mode,
                ownDates, opens, closes, keepOpen,
            )
        },
        modifier = modifier,
    )
    // Drawn after the body so the runner's error and drop check show over it.
    AdminRunnerChrome(runner, series.name)
}
