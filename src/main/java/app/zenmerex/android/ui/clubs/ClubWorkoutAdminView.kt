package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.ui.shared.appBandedList

// Lays out the club's workout list; a null workout list is shown as empty.
@Composable
fun ClubWorkoutsManageView(
    clubName: String,
    workouts: List<ClubWorkoutItem>?,
    modifier: Modifier = Modifier,
    clubColour: String? = null,
    mine: List<WorkoutTemplate> = emptyList(),
    busy: Boolean = false,
    onOpen: (ClubWorkoutItem) -> Unit = {},
    onNewWorkout: () -> Unit = {},
    onCopy: (WorkoutTemplate) -> Unit = {},
) {
    // Null becomes an empty list here, so items is never null.
    val items = workouts.orEmpty()
    LazyColumn(modifier = modifier.appBandedList()) {
        // Both the null-free list and the original nullable value are passed, so the builder can
        // still tell a null workout list apart from an empty one.
        clubWorkoutsManageView(
            items,
            workouts,
            mine,
            clubName,
            clubColour,
            onOpen,
            busy,
            onNewWorkout,
            onCopy,
        )
    }
}
