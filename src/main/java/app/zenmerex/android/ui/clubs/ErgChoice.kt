package app.zenmerex.android.ui.clubs

import app.zenmerex.android.domain.ErgType

/**
 * What a club's format runs on — `Any` means no stated machine, stored as a null
 * erg type; a dynamic machine is also shown as `Any`. The other choices are the
 * rower, the SkiErg and the bike.
 */
enum class ErgChoice(val erg: ErgType?) {
    Any(null),
    Rower(ErgType.Rower),
    Skierg(ErgType.Skierg),
    Bike(ErgType.Bike);

    /**
     * Only Any has a null erg, so only it shows the fallback text.
     */
    val label: String get() = erg?.label ?: "Any erg"

    companion object {
        /** The choice for a stored erg type; null and [ErgType.Dynamic] map to [Any]. */
        fun of(erg: ErgType?): ErgChoice = when (erg) {
            // Dynamic has no choice of its own, so it reads back as Any, whose erg is null.
            null, ErgType.Dynamic -> Any
            ErgType.Rower -> Rower
            ErgType.Skierg -> Skierg
            ErgType.Bike -> Bike
        }
    }
}
