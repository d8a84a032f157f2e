package app.zenmerex.android.app

/** A no-op action for the Clubs tab that yields null. */
internal object ClubsTabEmptyAction : () -> Nothing? {
    /**
     * Nothing? admits only null, so calling this always yields null.
     */
    override fun invoke(): Nothing? = null
}
