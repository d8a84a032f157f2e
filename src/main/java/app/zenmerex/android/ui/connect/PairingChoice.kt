package app.zenmerex.android.ui.connect

/**
 * The device chosen on the pairing screen, and whether the reader has chosen it by hand.
 */
data class PairingChoice(
    val chosen: String? = null,
    val touchedByReader: Boolean = false,
) {
    /**
     * Once the reader has touched the choice it is kept; otherwise the connected device is chosen,
     * or, with none connected, an automatic pick from the candidates.
     */
    fun refresh(connected: String?, candidates: List<Candidate>): PairingChoice =
        if (touchedByReader) this
        else copy(chosen = connected ?: autoPick(candidates))

    /** Tapping a row chooses it, or clears it when it was already chosen, and marks the choice as the reader's. */
    fun toggle(id: String): PairingChoice =
        PairingChoice(chosen = if (chosen == id) null else id, touchedByReader = true)

    /** The part of a row the choice is made from. */
    data class Candidate(
        val id: String,
        val isKnown: Boolean,
    )

    /**
     * Examples: [A] gives A even when A is unknown; [A known, B] gives A; two known, none known,
     * or an empty list gives null, so nothing is chosen.
     */
    companion object {
        /**
         * A single candidate is picked; among several, the known one, but only if exactly one is known.
         */
        fun autoPick(list: List<Candidate>): String? =
            if (list.size == 1) list[0].id
            else list.singleOrNull { it.isKnown }?.id
    }
}
