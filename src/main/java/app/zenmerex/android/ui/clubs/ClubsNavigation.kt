package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import app.zenmerex.android.ui.shared.AppBackButton
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.appGround

const val CANNOT_DELETE_REASON = "Has results \u2014 archive instead"

/**
 * Renders one entry of the club navigation stack. Stack changes go through the callbacks.
 * onReplaceTop defaults to a no-op, so a caller that omits it turns replace-top actions into
 * nothing.
 */
@Composable
internal fun ClubStackPage(
    route: ClubRoute,
    env: ClubsEnvironment,
    onPush: (ClubRoute) -> Unit,
    onPop: () -> Unit,
    onLeft: () -> Unit,
    modifier: Modifier = Modifier,
    backLabel: String? = null,
    onReplaceTop: (ClubRoute) -> Unit = {},
) {
    // Every route shares one full-size column with the app ground, so each branch stacks its back
    // bar above its view.
    Column(modifier = modifier.fillMaxSize().appGround()) {
        when (route) {
            is ClubRoute.Detail -> DetailPage(route, env, onPush, onLeft, onPop)
            is ClubRoute.Workout -> WorkoutPage(route, env, onPush, onPop, onReplaceTop)
            is ClubRoute.Board -> BoardPage(route, env, onPop)
            is ClubRoute.Series -> SeriesPage(route, env, onPush, onPop)
            is ClubRoute.Members -> MembersPage(route, env, onPush, onPop)
            is ClubRoute.Activity -> ActivityPage(route, env, onPop)
            is ClubRoute.Admin -> {
                AppBackButton(title = "", action = onPop)
                // The route context's colour wins over the club's own brand colour. The callback
                // is remembered per route and onPush, so it keeps one identity across
                // recompositions and never holds an outdated route.
                ClubAdminView(
                    clubId = route.club.id,
                    clubName = route.club.name,
                    client = env.client,
                    brandColour = route.context.colour ?: route.club.brandColour,
                    onNavigate = remember(route, onPush) { { dest -> adminDestinationClick(onPush, route, dest) } },
                    onDeleted = onLeft,
                )
            }
            is ClubRoute.AdminTimeZone -> {
                AppBackButton(title = "", action = onPop)
                ClubTimeZoneView(
                    clubId = route.club.id, clubName = route.club.name,
                    current = route.current, client = env.client,
                )
            }
            is ClubRoute.AdminColour -> {
                AppBackButton(title = "", action = onPop)
                ClubColourView(
                    clubId = route.club.id, clubName = route.club.name,
                    current = route.current, client = env.client,
                )
            }
            is ClubRoute.AdminPulse -> {
                AppBackButton(title = "", action = onPop)
                ClubPulseView(
                    clubId = route.club.id, clubName = route.club.name,
                    client = env.client,
                )
            }
            is ClubRoute.AdminHistory -> {
                AppBackButton(title = "", action = onPop)
                ClubHistoryView(
                    clubId = route.club.id, clubName = route.club.name,
                    client = env.client,
                )
            }
            is ClubRoute.AdminInvites -> {
                AppBackButton(title = "", action = onPop)
                ClubInvitesView(
                    clubId = route.club.id, clubName = route.club.name,
                    client = env.client,
                    autoApprove = route.autoApprove,
                )
            }
            is ClubRoute.AdminRequests -> {
                AppBackButton(title = "", action = onPop)
                ClubRequestsView(
                    clubId = route.club.id, clubName = route.club.name,
                    requests = route.requests, client = env.client,
                )
            }
            is ClubRoute.AdminSeriesList -> {
                // This flag lives only while this branch is composed. Leaving the series list
                // drops it, so a pending create request does not survive navigation.
                var createRequested by remember { mutableStateOf(false) }
                AppBackButton(
                    title = "",
                    action = onPop,
                    trailing = {
                        AppBarButton(
                            icon = Lucide.Plus,
                            contentDescription = "New series",
                            onClick = remember { { createRequested = true } },
                        )
                    },
                )
                // The list view reports back through onCreateConsumed, which writes its value into
                // the flag. It must pass false once it has acted, or the same request is seen
                // again on the next recomposition.
                ClubSeriesListView(
                    clubId = route.club.id, clubName = route.club.name,
                    brandColour = route.context.colour ?: route.club.brandColour,
                    client = env.client,
                    onSeriesSelected = remember(route, onPush) { { series, pb -> seriesSelected(onPush, route, series, pb) } },
                    createRequested = createRequested,
                    onCreateConsumed = remember { { createRequested = it } },
                    timeZone = route.context.timeZone,
                )
            }
            is ClubRoute.AdminSeries -> AdminSeriesPage(route, env, onPop, onPop, onReplaceTop)
            is ClubRoute.ManageWorkouts -> ManageWorkoutsPage(route, env, onPush, onPop)
            is ClubRoute.WorkoutSettings -> {
                AppBackButton(title = "", action = onPop)
                val template = route.edited
                // A save pops this page, and pops once more when route.overWorkout is set, so the
                // workout page underneath is also removed. A saved template goes through
                // env.onEditClubWorkout, and its result replaces this top entry instead of pushing
                // a new one.
                ClubWorkoutSettingsView(
                    clubId = route.club.id,
                    workout = route.workout,
                    clubName = route.club.name,
                    brandColour = route.context.colour ?: route.club.brandColour,
                    client = env.client,
                    timeZone = route.context.timeZone,
                    edited = template,
                    onSaved = remember(route, onPop) { { onPop(); if (route.overWorkout) onPop() } },
                    onSaveTemplate = remember(env, route, onReplaceTop) { { t -> env.onEditClubWorkout(route.club, t) { pt -> workoutSettingsSaved(onReplaceTop, route, pt) } } },
                    onDeleted = remember(route, onReplaceTop) { { workoutSettingsDeleted(onReplaceTop, route) } },
                )
            }
        }
    }
}
