package app.zenmerex.android.app

import androidx.compose.runtime.MutableState

/** Sends the typed code; enters the club when joined or already a member,
 *  marks the request as asked otherwise, and shows a failure text when the
 *  call fails. Busy is cleared at the end. */
internal suspend fun joinCodeDoor(
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    scope: RealmScope,
    code: String,
    model: ClubsTabModel,
    onReplaceTop: (List<ClubRoute>) -> Unit,
    asked: MutableState<Boolean>,
) {
    busy.value = true
    // Clears the previous attempt's failure text before the new call.
    failure.value = null
    // Any status other than joined or already a member counts as a pending request.
    runCatching { scope.client.joinClub(code) }
        .onSuccess { result ->
            when (result.status) {
                "joined", "already_a_member" ->
                    enterClub(scope, model, result.club.id, onReplaceTop = onReplaceTop)
                else -> asked.value = true
            }
        }
        .onFailure {
            failure.value = failureText(it, "Couldn’t ask to join just now.")
        }
    // Reached after success or a caught failure from joinClub.
    busy.value = false
}
