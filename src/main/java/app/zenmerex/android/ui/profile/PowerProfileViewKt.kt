package app.zenmerex.android.ui.profile

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.sync.SessionBests

/** Opens the profile for the erg the session bests relate to, falling back to the rower. */
private fun openBestErgProfile(onOpenProfile: (ErgType) -> Unit, bests: SessionBests) {
    val ty = ErgType.entries.firstOrNull { it.raw == bests.erg } ?: ErgType.Rower
    onOpenProfile(ty)
}
