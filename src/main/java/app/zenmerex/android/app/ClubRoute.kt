package app.zenmerex.android.app

import java.util.UUID

/**
 * A deep destination into the clubs tab from outside it. [Code] resolves a
 * club by short code.
 */
internal sealed interface ClubRoute {
    /**
     * The code string is carried as given; nothing here checks its form.
     */
    data class Code(val code: String) : ClubRoute
    /** A page inside the clubs tab. */
    data class Page(val route: app.zenmerex.android.ui.clubs.ClubRoute) : ClubRoute

    /** An invitation link's token. */
    data class Invite(val token: String) : ClubRoute

    /** A link to a club workout. */
    data class WorkoutLink(val workoutId: UUID) : ClubRoute
}
