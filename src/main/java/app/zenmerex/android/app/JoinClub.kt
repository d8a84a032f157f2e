package app.zenmerex.android.app

import androidx.compose.runtime.MutableState

/**
 * Join a club by accepting an invite, then enter it; a failure shows a
 * message and counts another attempt.
 */
internal suspend fun joinClub(
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    scope: RealmScope,
    token: String,
    model: ClubsTabModel,
    onReplaceTop: (List<ClubRoute>) -> Unit,
    attempt: MutableState<Int>,
) {
    // Busy stays set across the redeem and the entry into the club.
    busy.value = true
    failure.value = null
    runCatching { scope.client.redeemClubInvite(token) }
        .onSuccess { redeemed ->
            enterClub(scope, model, redeemed.clubId, onReplaceTop = onReplaceTop)
        }
        .onFailure { error: Throwable ->
            failure.value = failureText(error, "Couldn’t join just now.")
            // Only failures count an attempt; a successful join leaves it unchanged.
            attempt.value += 1
        }
    busy.value = false
}
