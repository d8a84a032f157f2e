package app.zenmerex.android.app

import androidx.compose.runtime.MutableState

import app.zenmerex.android.sync.ClubWorkoutLink

import java.util.UUID

// Ask to join the linked workout's club. A request that comes back joined (or
// already a member) enters the club straight away; anything else marks the
// request as asked.
internal suspend fun askToJoinWorkout(
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    scope: RealmScope,
    shown: ClubWorkoutLink,
    model: ClubsTabModel,
    workoutId: UUID,
    onReplaceTop: (List<ClubRoute>) -> Unit,
    asked: MutableState<Boolean>,
) {
    // Any earlier error is cleared before the new attempt.
    busy.value = true
    failure.value = null
    runCatching { scope.client.askToJoinClub(shown.clubId) }
        .onSuccess { result ->
            val joinedAnyway = result.status == "joined" || result.status == "already_a_member"
            if (joinedAnyway) enterClub(scope, model, shown.clubId, workoutId, onReplaceTop)
            else asked.value = true
        }
        .onFailure { t -> failure.value = failureText(t, "Couldn’t ask to join just now.") }
    // Reached after either outcome, because runCatching absorbs errors from the request itself.
    busy.value = false
}
