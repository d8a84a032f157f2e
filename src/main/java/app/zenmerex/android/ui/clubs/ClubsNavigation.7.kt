package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.ui.shared.AppBackButton
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppDropdownMenu
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus

/**
 * Staff: manage a club's workouts.
 */
@Composable
private fun ManageWorkoutsPage(
    route: ClubRoute.ManageWorkouts,
    env: ClubsEnvironment,
    onPush: (ClubRoute) -> Unit,
    back: () -> Unit,
) {
    val club = route.club
    val runner = rememberAdminRunner()
    // Keyed on club.id, so switching clubs resets the list to null, which the view gets as "not
    // loaded yet" rather than empty.
    val workouts = remember(club.id) { mutableStateOf<List<ClubWorkoutItem>?>(null) }
    val myTemplates = remember { mutableStateOf<List<WorkoutTemplate>>(emptyList()) }
    // Incrementing this restarts the load effect below; creating or copying a workout bumps it so
    // the list refetches.
    val reloadToken = remember { mutableStateOf(0) }

    LaunchedEffect(club.id, reloadToken.value) {
        // Keep the last loaded list when a fetch fails.
        val list = runCatching { env.client.fetchClubWorkouts(club.id, includeAuth = true) }
            .getOrNull() ?: workouts.value ?: emptyList()
        workouts.value = list
        // Same rule for templates: a failed fetch keeps the previous ones.
        myTemplates.value = runCatching { env.myTemplates() }.getOrElse { myTemplates.value }
    }

    val onNew = remember(env, club, route) { { openNewWorkout(env, club, route, reloadToken) } }
    val onOpen = remember(onPush, club, route) { { item: ClubWorkoutItem -> openWorkout(onPush, club, route, item) } }
    val onCopy = remember(runner, env, club) { { tpl: WorkoutTemplate -> copyTemplate(runner, env, club, reloadToken, tpl) } }

    AppBackButton(
        "",
        onBack = back,
        actions = {
            var showAddMenu by remember { mutableStateOf(false) }
            Box {
                AppBarButton(
                    imageVector = Lucide.Plus,
                    contentDescription = "Add a workout",
                    onClick = { showAddMenu = true },
                )
                AppDropdownMenu(
                    expanded = showAddMenu,
                    onDismissRequest = { showAddMenu = false },
                ) {
                    // Every add action is disabled while the runner is busy, and the menu closes
                    // before the action starts.
                    ClubMenuItem(
                        "New workout",
                        enabled = !runner.busy,
                        onClick = {
                            showAddMenu = false
                            onNew()
                        },
                    )
                    myTemplates.value.forEach { tpl ->
                        val title = tpl.title.ifEmpty { "Untitled" }
                        ClubMenuItem(
                            "Copy “$title”",
                            enabled = !runner.busy,
                            onClick = {
                                showAddMenu = false
                                onCopy(tpl)
                            },
                        )
                    }
                }
            }
        },
    )
    ClubWorkoutsManageView(
        clubName = route.context.name ?: club.name,
        workouts = workouts.value,
        onOpen = onOpen,
        brandColour = route.context.colour ?: club.brandColour,
        myTemplates = myTemplates.value,
        savingTemplate = runner.busy,
        onCreateNew = onNew,
        onCopyFromTemplate = onCopy,
    )
    AdminRunnerChrome(runner, clubName = club.name)
}
