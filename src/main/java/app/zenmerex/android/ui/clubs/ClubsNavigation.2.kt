package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppDropdownMenu
import com.composables.icons.lucide.Ellipsis
import com.composables.icons.lucide.Lucide
import java.util.UUID
import kotlinx.coroutines.launch

private fun pushAdminSeries(
    onPush: (ClubRoute) -> Unit,
    route: ClubRoute,
    s: SeriesSummary,
    workouts: List<WorkoutTemplate>,
) {
    // Throws ClassCastException unless route is AdminSeriesList, so this may only be called from
    // that screen.
    onPush(ClubRoute.AdminSeries((route as ClubRoute.AdminSeriesList).club, s, workouts, route.context))
}

private fun pushAdminDestination(
    onPush: (ClubRoute) -> Unit,
    route: ClubRoute,
    destination: ClubAdminDestination,
) {
    onPush(
        when (destination) {
            // Every branch casts route to Admin; callers must be on the Admin route.
            ClubAdminDestination.History ->
                ClubRoute.AdminHistory((route as ClubRoute.Admin).club)

            is ClubAdminDestination.Colour ->
                ClubRoute.AdminColour((route as ClubRoute.Admin).club, destination.current)

            is ClubAdminDestination.TimeZone ->
                ClubRoute.AdminTimeZone((route as ClubRoute.Admin).club, destination.current)
        },
    )
}

private fun isCreating(
    creating: MutableState<Boolean>,
): Boolean = creating.value

private fun setCreating(
    creating: MutableState<Boolean>,
    value: Boolean,
) {
    creating.value = value
}

private fun replaceDraft(
    onReplaceTop: (ClubRoute) -> Unit,
    route: ClubRoute,
    draft: WorkoutTemplate,
) {
    // Replaces the top entry instead of pushing, so editing the draft never deepens the back
    // stack.
    onReplaceTop((route as ClubRoute.WorkoutSettings).copy(draft = draft))
}

private fun clearDraft(
    onReplaceTop: (ClubRoute) -> Unit,
    route: ClubRoute,
) {
    onReplaceTop((route as ClubRoute.WorkoutSettings).copy(draft = null))
}

@Composable
private fun BarMenu(
    label: String,
    content: @Composable (dismiss: () -> Unit) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        AppBarButton(Lucide.Ellipsis, label, onClick = { open = true })
        AppDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Items get the close action so choosing one also dismisses the menu.
            content { open = false }
        }
    }
}

/**
 * The caller's own results for [clubId], keyed by id, loaded lazily and at most once
 * per id until [clubId] changes.
 */
@Composable
private fun rememberOwnResults(
    clubId: UUID,
    client: SyncClient,
): Pair<Map<UUID, LeaderEntry>, (UUID) -> Unit> {
    // Keyed on clubId, so switching clubs starts with an empty cache and an empty asked set.
    val cache = remember(clubId) { mutableStateMapOf<UUID, LeaderEntry>() }
    // A plain set, not snapshot state, so recording an id never triggers recomposition; add()
    // returns false for a repeat id, which limits each workout to one load per club.
    val asked = remember(clubId) { mutableSetOf<UUID>() }
    val scope = rememberCoroutineScope()
    val ensure: (UUID) -> Unit =
        remember(asked, scope, client, clubId, cache) {
            { workoutId ->
                if (asked.add(workoutId)) scope.launch { rememberOwnResultsLoad(client, clubId, workoutId, cache) }
            }
        }
    return cache to ensure
}
