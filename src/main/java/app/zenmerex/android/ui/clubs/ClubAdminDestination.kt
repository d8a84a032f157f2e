package app.zenmerex.android.ui.clubs

/** An admin editor destination opened from the club screen. */
sealed interface ClubAdminDestination {
    /**
     * Current colour may be null; the time zone's never is.
     */
    data class Colour(val current: String?) : ClubAdminDestination
    data object History : ClubAdminDestination
    data class TimeZone(val current: String) : ClubAdminDestination
}
