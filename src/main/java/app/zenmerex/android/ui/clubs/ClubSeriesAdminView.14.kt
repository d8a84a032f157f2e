package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppNavigationBar
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.appGround
import java.time.Instant
import java.util.UUID

/**
 * Shows the pick list for adding a workout to a series, or the placement view once one is picked.
 */
@Composable
fun AddWorkoutSheetContent(
    clubId: UUID,
    series: SeriesSummary,
    workouts: List<ClubWorkoutItem>,
    clubName: String,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    clubColour: String? = null,
    client: SyncClient? = null,
    timeZone: String? = null,
    now: Instant = Instant.now(),
    previewPicked: UUID? = null,
    modifier: Modifier = Modifier,
    onCreate: (() -> Unit)? = null,
    myTemplates: suspend () -> List<WorkoutTemplate> = { emptyList() },
    previewMine: List<WorkoutTemplate>? = null,
    previewHidden: List<ClubWorkoutItem>? = null,
) {
    // Club-local schedule, rebuilt when the time zone changes.
    val schedule = remember(timeZone) { ClubSchedule.of(clubId, timeZone) }
    // Runs the sheet's admin actions; its chrome is shown below the list.
    val runner = rememberAdminRunner()
    // The picked workout opens the placement view in place of the sheet; a preview
    // can start with one already picked.
    val pickedState = remember { mutableStateOf(previewPicked) }
    // The state objects themselves are handed to the rows so a tap there sets them; these
    // delegates read the same values.
    var picked by pickedState
    // A workout copied into this club from this sheet, offered in the pick list.
    val copiedState = remember { mutableStateOf<ClubWorkoutItem?>(null) }
    var copied by copiedState
    val copiesByTemplate = remember { mutableStateMapOf<UUID, UUID>() }
    // The admin's own templates, loaded by the effect below; empty until then or on failure.
    var mine by remember { mutableStateOf<List<WorkoutTemplate>>(emptyList()) }
    // This club's hidden workouts, loaded by the effect below and offered to be shown again.
    var hidden by remember { mutableStateOf<List<ClubWorkoutItem>>(emptyList()) }
    // Reloads when the club changes; preview lists skip the matching fetch.
    LaunchedEffect(clubId) {
        // A failed load leaves the list empty instead of ending the effect, so the hidden fetch
        // below still runs.
        if (previewMine == null) mine = runCatching { myTemplates() }.getOrElse { emptyList() }
        // With no client the hidden list stays empty; the templates above are loaded first because
        // they need no client.
        val api = client ?: return@LaunchedEffect
        if (previewHidden != null) return@LaunchedEffect
        // The fetch includes visible workouts too, so only hidden ones are kept.
        hidden = runCatching { api.fetchClubWorkouts(clubId, includeHidden = true) }
            .getOrElse { emptyList() }.filter { it.hidden }
    }
    // Hidden workouts that are already in the visible list are left out.
    val pickable = (previewHidden ?: hidden).filter { h -> workouts.none { it.id == h.id } }
    val mineList = if (previewMine != null) previewMine else mine
    // Visible workouts come first, so a shared id resolves to the visible entry.
    val all = workouts + pickable + listOfNotNull(copied)
    // An id missing from every list shows the sheet again instead of the placement view.
    val pickedWorkout = picked?.let { pid -> all.find { it.id == pid } }
    if (pickedWorkout != null) {
        // The free place is worked out from the visible workouts only.
        val placeId = firstFreePlace(series, workouts)
        // The last flag is false only when the picked workout is the one copied from this sheet.
        PlacementWhenSheetContent(
            clubId, pickedWorkout, series,
            placeId,
            // Back re-opens this sheet.
            remember { { picked = null } }, onDone,
            client, timeZone,
            "Back",
            modifier,
            pickedWorkout.id != copied?.id,
        )
        // Returning here also leaves out the runner chrome while placing.
        return
    }
    Column(
        modifier = modifier.appGround(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppNavigationBar("Add to ${series.name}",
            leading = { AppBarButton("Cancel", onDismiss) })
        LazyColumn(modifier = Modifier.fillMaxSize().appBandedList()) {
            addWorkoutSheetRows(
                onCreate,
                workouts,
                pickable,
                mineList,
                series,
                now,
                schedule,
                clubColour,
                pickedState,
                runner,
                client,
                clubId,
                copiesByTemplate,
                copiedState,
                this,
            )
        }
    }
    // Chrome for the admin runner.
    AdminRunnerChrome(runner, series.name)
}
