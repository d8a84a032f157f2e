package app.zenmerex.android.ui.clubs

import app.zenmerex.android.domain.ErgType

/**
 * Remote context for one club card.
 */
data class ClubContext(
    val isAdmin: Boolean = false,
    val timeZone: String? = null,
    val ergType: ErgType? = null,
    val memberCount: Int? = null,
    val name: String? = null,
    val colour: String? = null,
    val roleKnown: Boolean = false,
)
