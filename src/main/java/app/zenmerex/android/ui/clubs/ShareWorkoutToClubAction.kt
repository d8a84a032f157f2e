package app.zenmerex.android.ui.clubs

import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubSummary

/** Shares the workout template with the club; the flag is not used. */
internal class ShareWorkoutToClubAction(
    private val env: ClubsEnvironment,
    private val club: ClubSummary,
    private val template: WorkoutTemplate,
) {
    suspend operator fun invoke(checked: Boolean) {
        // Any exception from the share call reaches the caller, because nothing here catches it.
        env.client.shareWorkoutToClub(club.id, template.id)
    }
}
