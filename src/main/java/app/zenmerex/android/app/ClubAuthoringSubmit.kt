package app.zenmerex.android.app

import app.zenmerex.android.domain.WorkoutTemplate
import java.util.concurrent.CancellationException

/**
 * Creates the authored workout for the club at hand. A failure is
 * swallowed; [onCreated] fires only on success.
 */
internal suspend fun submitClubAuthoring(scope: RealmScope, authoring: ClubAuthoring, saving: WorkoutTemplate) {
    // Cancellation is rethrown so the coroutine still stops; any other failure becomes null and
    // skips onCreated.
    val made = try { scope.client.createClubWorkout(authoring.club.id, saving) }
    catch (e: CancellationException) { throw e }
    catch (e: Exception) { null }
    if (made != null) authoring.onCreated?.invoke(made)
}
