package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AskAndActSheetBody
import com.composables.icons.lucide.CalendarOff
import com.composables.icons.lucide.CalendarPlus
import com.composables.icons.lucide.CalendarSearch
import com.composables.icons.lucide.CalendarX
import com.composables.icons.lucide.Infinity
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import java.time.LocalDate
import java.util.UUID

/**
 * Sheet that asks when [workout] should be available once added to [series].
 */
@Composable
fun PlacementWhenSheet(
    clubId: UUID,
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    place: Int? = null,
    client: SyncClient? = null,
    timeZone: String? = null,
    keepOpenByDefault: Boolean = true,
) {
    // The sheet fixes the back button to "Cancel" and hands its modifier through to the body.
    ClubSheet(onDismiss) { modifier ->
        PlacementWhenSheetContent(
            clubId,
            workout,
            series,
            place,
            onDismiss,
            onDone,
            client,
            timeZone,
            backTitle = "Cancel",
            modifier = modifier,
            keepOpenByDefault = keepOpenByDefault,
        )
    }
}

/**
 * Body of the sheet that adds [workout] to [series]. Depending on the series' release mode it
 * asks for own dates or opens/closes dates; a workout on its own and in no series can be kept
 * unavailable, which starts as [keepOpenByDefault]. [timeZone] anchors the [ClubSchedule].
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
    val schedule =
        remember(timeZone) {
            // Rebuilt only when timeZone changes, so the Opens and Closes chips pick dates in the
            // club's zone.
            ClubSchedule.of(clubId, timeZone)
        }
    var ownDates by remember { mutableStateOf(false) }
    // Null means the user has not touched the toggle yet, so the effective value follows
    // keepOpenByDefault. The first tap pins an explicit value.
    var keepOpen by remember { mutableStateOf<Boolean?>(null) }
    // Only a workout on its own that sits in no series is asked whether to keep it unavailable.
    val asksAboutAlwaysOpen = workout.onItsOwn && isInNoSeries(workout)
    val keeping = keepOpen ?: keepOpenByDefault
    var opens by remember { mutableStateOf<LocalDate?>(null) }
    var closes by remember { mutableStateOf<LocalDate?>(null) }
    // A series without a release mode is treated as Custom, so the date choices are shown.
    val mode = series.releaseMode ?: ReleaseMode.Custom
    // The workout's other, unarchived series.
    val others = (workout.series ?: emptyList()).filter { it.seriesId != series.id && !it.archived }
    val title = "Add to ${series.name}"
    AskAndActSheetBody(
        title,
        "",
        null,
        null,
        confirmTitle = "Add to ${series.name}",
        confirmIcon = Lucide.Plus,
        confirmEnabled = ownDates && opens == null && closes == null,
        busy = runner.busy,
        backTitle = backTitle,
        onBack = onDismiss,
        onConfirm = {
            runner.act("Could not add to ${series.name}") {
                // With no client the call is skipped, but onDone still runs.
                client?.placeWorkout(
                    clubId,
                    workout.workoutId,
                    series.id,
                    ownDates = ownDates,
                    opens = if (ownDates) null else opens,
                    closes = if (ownDates) null else closes,
                    keepOpen = asksAboutAlwaysOpen && keeping,
                )
                // Runs only if the placement call returns without throwing. A failure is reported
                // through runner.act with the series name in the message.
                onDone()
            }
        },
        onToggleDestructive = null,
        destination = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                WorkoutCard(
                    workout = workout,
                    name = workout.name,
                    logo = null,
                    state = CardState.REST,
                    showDate = false,
                )
                when (mode) {
                    ReleaseMode.Custom -> {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(
                                "When would you like it to be available?",
                                style = MaterialTheme.typography.bodyLarge,
                                color = Color.WhiteSoft,
                            )
                            GoalSpecChip(
                                "On its own dates",
                                Lucide.CalendarSearch,
                                ownDates,
                                Color.Yellow,
                                185.dp,
                            ) { ownDates = !ownDates }
                            // Hiding the date chips keeps opens and closes as they were. Turning
                            // ownDates off again shows the earlier picks.
                            if (!ownDates) {
                                // Opens and Closes side by side, each date under its chip.
                                val opensOpen = opens != null
                                val closesOpen = closes != null
                                val opensDate =
                                    highlightedDateText(
                                        opens?.prettyDate ?: "Opens date",
                                        opensOpen,
                                    )
                                val closesDate =
                                    highlightedDateText(
                                        closes?.prettyDate ?: "Closes date",
                                        closesOpen,
                                    )
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Each tap sets the date from the schedule and never clears
                                    // it. Tapping again only re-picks the same rule's date.
                                    InfoChip(
                                        AnnotatedString("Opens"),
                                        Lucide.CalendarPlus,
                                        onClick = { opens = schedule.previousOpenDate() },
                                        size = InfoChipSize.Card,
                                        small = true,
                                        modifier = Modifier.weight(1f),
                                    )
                                    InfoChip(
                                        AnnotatedString("Closes"),
                                        Lucide.CalendarX,
                                        onClick = { closes = schedule.nextCloseDate() },
                                        size = InfoChipSize.Card,
                                        small = true,
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The second row shows the picked date, or a placeholder until
                                    // one is chosen. It is highlighted once the date is set.
                                    InfoChip(
                                        opensDate,
                                        null,
                                        emphasize = opensOpen,
                                        size = InfoChipSize.Card,
                                        modifier = Modifier.weight(1f),
                                        contentModifier = Modifier.padding(horizontal = 8.dp),
                                    )
                                    InfoChip(
                                        closesDate,
                                        null,
                                        emphasize = closesOpen,
                                        size = InfoChipSize.Card,
                                        modifier = Modifier.weight(1f),
                                        contentModifier = Modifier.padding(horizontal = 8.dp),
                                    )
                                }
                            }
                        }
                    }
                    ReleaseMode.Open -> {
                        Text(
                            "How to place a workout in ${series.name}",
                            style = MaterialTheme.typography.bodyLarge,
                            color = Color.WhiteSoft,
                        )
                        // A released workout gets only a note that it is available from now. The
                        // keep-unavailable toggle is not offered.
                        if (workout.released) {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(Lucide.Infinity, null, tint = Color.Yellow, modifier = Modifier.size(14.dp))
                                    Text(
                                        "Make available",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = Color.WhiteSoft,
                                    )
                                }
                                Text(
                                    "" + series.name + " runs forever, so make it available from now.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Color.OnSurfaceMuted,
                                    modifier = Modifier.padding(start = 24.dp),
                                )
                            }
                        } else if (asksAboutAlwaysOpen) {
                            // Flips from the current effective value, so the first tap undoes the
                            // default rather than always switching it on.
                            GoalSpecChip("Keep it unavailable", Lucide.CalendarOff, keeping, Color.Yellow, 185.dp) {
                                keepOpen = !keeping
                            }
                            if (keeping) {
                                Column(
                                    modifier = Modifier.padding(start = 24.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Text(
                                        "Keep it unavailable until its already set dates.",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Color.OnSurfaceMuted,
                                    )
                                    // While the ledger placement falls inside the keep window, the
                                    // workout becomes available now even with the toggle on, and
                                    // this warning says so.
                                    if (schedule.inKeepWindow(ledgerPlacement(workout))) {
                                        Text(
                                            "It's mid its gap days – making it available now.",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = Color.Warning,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Automatic series ask nothing here. Confirm then depends only on the ownDates
                    // rule above.
                    ReleaseMode.Automatic -> {}
                }
                // The move-or-leave line is shown only when a place was given and the workout also
                // sits in another unarchived series.
                if (place != null && others.isNotEmpty()) {
                    MoveLeaveLine(workout.name, others, series.name)
                }
            }
        },
        modifier = modifier,
    )
    // Drawn outside the sheet body so the runner's busy and error state shows on top of it.
    AdminRunnerChrome(runner, series.name)
}
