package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubCodeLink

/**
 * What a pasted club code resolved to: `Club` carries the club's link,
 * `Unknown` means there is no club to show for it.
 */
sealed interface CodeDoor {
    /**
     * Carries no data, so every code that resolves to no club compares equal here.
     */
    data object Unknown : CodeDoor
    data class Club(val link: ClubCodeLink) : CodeDoor
}
