package app.zenmerex.android.ui.profile

import app.zenmerex.android.sync.PowerProfile

/** The three visual states the profile screen can be in. */
sealed interface PowerProfileState {
    data object Loading : PowerProfileState

    /**
     * Only this state carries a profile.
     */
    data class Loaded(
        val profile: PowerProfile,
    ) : PowerProfileState

    data object Failed : PowerProfileState
}
