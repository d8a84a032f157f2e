package app.zenmerex.android.domain

/**
 * Derives how long a rest actually took, either from the erg's remaining rest time or from the
 * wall time since the rest started, and accepts it only when it is positive and clearly shorter
 * than the reported rest.
 */
object RestClamp {
    const val TOLERANCE_SECONDS = 2.0

    /** Taken seconds to substitute into the rest, or null ("don't touch"). */
    fun takenSeconds(reported: Double, ergRemaining: Double?, sinceStart: Double?): Double? {
        // A zero or negative erg reading falls back to wall time since the rest started.
        val raw = if (ergRemaining != null && ergRemaining > 0) {
            reported - ergRemaining
        } else {
            sinceStart
        }
        // Reject missing, non-positive, or not clearly shorter than the reported rest.
        if (raw == null || raw <= 0 || raw >= reported - TOLERANCE_SECONDS) return null
        return raw
    }
}
