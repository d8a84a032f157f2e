package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.zenmerex.android.ui.shared.AppBackButton

/** Board for one series, with the back button and the series admin menu. */
@Composable
private fun SeriesPage(
    route: ClubRoute.Series,
    env: ClubsEnvironment,
    onPush: (ClubRoute) -> Unit,
    back: () -> Unit,
) {
    val club = route.club
    // Keyed on the series id, so a route for another series starts again from Loading instead of
    // showing the previous board.
    val board = remember(route.series.id) {
        mutableStateOf<SeriesBoardState>(SeriesBoardState.Loading)
    }
    val workouts = remember(route.series.id) { mutableStateOf(route.workouts) }
    val (own, loadOwn) = rememberOwnResults(club.id, env.client)

    // Restarts when the series id changes and is cancelled when this page leaves composition.
    LaunchedEffect(route.series.id) {
        // Any exception from the fetch becomes the Failed state. The board stays Loading until
        // this call returns.
        val fetched = runCatching { env.client.fetchSeriesBoard(club.id, route.series.id) }.getOrNull()
        board.value = fetched?.let {
            SeriesBoardState.Loaded(rows = it.rows, series = it.series)
        } ?: SeriesBoardState.Failed
        // The club's workouts are only fetched when the route didn't bring any.
        if (workouts.value.isEmpty()) {
            // If this fetch fails, the list stays empty.
            workouts.value = runCatching { env.client.fetchClubWorkouts(club.id) }.getOrDefault(emptyList())
        }
    }

    // Prefers the series returned with the board, falling back to the route's copy while the board
    // is loading or has failed, so the settings page opens with the freshest data available.
    val series = board.value.series ?: route.series
    AppBackButton(
        "",
        onTap = back,
        trailingActions = if (route.context.isAdmin) {
            {
                BarMenu("More") { close ->
                    ClubMenuItem(
                        label = "Series settings",
                        onTap = {
                            close()
                            onPush(
                                ClubRoute.SeriesSettings(
                                    club,
                                    series,
                                    route.context,
                                    onSeriesSaved = { saved ->
                                        onPush(route.copy(series = saved))
                                    },
                                    onSeriesDeleted = {
                                        onPush(
                                            ClubRoute.Detail(
                                                club,
                                                isAdmin = route.context.isAdmin,
                                                isOwner = route.context.isOwner,
                                                userId = route.context.userId,
                                                name = route.context.name,
                                                brandColour = route.context.colour,
                                                carry = true,
                                            ),
                                        )
                                    },
                                ),
                            )
                        },
                    )
                }
            }
        } else null,
    )

    ClubSeriesView(
        series = route.series,
        board = board.value,
        clubWorkouts = workouts.value,
        ownWorkoutResults = own,
        clubName = route.context.name ?: club.name,
        brandColour = route.context.colour ?: club.brandColour,
        timeZone = route.context.timeZone,
        currentErgPb5kSeconds = env.pb5kSeconds(env.currentErg()),
        isAdmin = route.context.isAdmin,
        onWorkoutTap = { workout ->
            val slug = workout.slug
            if (slug != null) {
                // Hands on the workout list held at tap time, which is still empty if the club
                // fetch hasn't finished.
                onPush(
                    ClubRoute.OfficialWorkout(
                        club = club,
                        slug = slug,
                        clubContext = route.context,
                        carry = ClubRoute.Carry(
                            userId = route.context.userId,
                            workouts = workouts.value,
                        ),
                    ),
                )
            }
        },
        onLoadOwnWorkout = loadOwn,
    )
}
