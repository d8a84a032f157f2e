package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem

@Composable
private fun ManageWorkoutsPage(
    env: ClubsEnvironment,
    ctx: Ctx,
    club: ClubSummary,
    route: ClubRoute.ManageWorkouts,
    runner: AdminRunner,
    onPush: (ClubRoute) -> Unit,
    onBack: () -> Unit,
) {
    // Null means the fetch has not returned yet and shows the loading state; an empty list shows
    // the empty state instead.
    var workouts by remember { mutableStateOf<List<ClubWorkoutItem>?>(null) }
    var mine by remember { mutableStateOf<List<WorkoutTemplate>>(emptyList()) }
    // Bumping this counter restarts the effect below with a new key, which refetches the list
    // after a create or copy.
    var reloads by remember { mutableStateOf(0) }
    // The list is not reset to null before a refetch, so the old rows stay visible until new data
    // arrives.
    LaunchedEffect(club.id, reloads) {
        workouts = env.fetchClubWorkouts(ctx, club)
        // Own templates are fetched only for admins and above; for other roles `mine` stays empty
        // and the menu offers just a new workout.
        if (route.club.role >= ClubRoles.ADMIN) mine = env.fetchWorkoutTemplates(ctx)
    }
    // A new club workout uses the route's erg type, falling back to the club's; the list
    // reloads once it has been created.
    val newWorkout = {
        env.onCreateClubWorkout(club, route.context.ergType ?: club.ergType) { reloads++ }
    }
    // Copies an own workout into the club, then reloads the list.
    val copy: (WorkoutTemplate) -> Unit = { t ->
        runner.run({ env.copyTemplateToClub(club, t) }, { reloads++ })
    }
    Column(Modifier.fillMaxSize()) {
        TopBarWithBack(env.strings.workouts, onBack) {
            var open by remember { mutableStateOf(false) }
            Box {
                IconButton(onClick = { open = true }) { Icon(Icons.Default.Add, null) }
                DropdownMenu(open, { open = false }) {
                    DropdownMenuItem({ Text(env.strings.newWorkout) }, {
                        open = false
                        newWorkout()
                    })
                    mine.forEach { t ->
                        DropdownMenuItem({ Text(t.name) }, {
                            open = false
                            copy(t)
                        })
                    }
                }
            }
        }
        Box(Modifier.weight(1f)) {
            val list = workouts
            when {
                list == null -> Loading()
                // The empty message depends on the role from the route.
                list.isEmpty() -> Empty(
                    env.strings.workouts,
                    if (route.club.role >= ClubRoles.ADMIN) env.strings.noClubWorkouts
                    else env.strings.noWorkoutsAssigned,
                )
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keying rows by id keeps each row's state with its workout when a reload
                    // reorders or changes the list.
                    items(list, key = { it.id }) { w ->
                        ClubRow(
                            title = w.name,
                            subtitle = WorkoutTemplateCategories.describeStructured(w.payload),
                            onClick = { onPush(ClubRoute.WorkoutSettings(club, w, route.context)) },
                        )
                    }
                }
            }
        }
    }
}
