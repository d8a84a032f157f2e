package app.zenmerex.android.ui.clubs

import app.zenmerex.android.domain.ErgType
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The erg recorded for each club, keyed by club id. */
object ClubErgs {

    private val ergs = ConcurrentHashMap<UUID, ErgType>()

    /** The erg recorded for the club, or null if none is. */
    fun erg(clubId: UUID): ErgType? = ergs[clubId]

    /** Records (or, given `null`, forgets) the erg for a club. */
    fun record(erg: ErgType?, clubId: UUID) {
        // ConcurrentHashMap rejects null values, so a null erg has to become a removal rather than
        // a put.
        if (erg == null) ergs.remove(clubId) else ergs[clubId] = erg
    }
}
