package app.zenmerex.android.ui.clubs

/**
 * The colour picker's draft, kept apart from the saved colour. `Untouched`
 * shows the saved colour; `Picked` shows its own hex (or none, for `null`).
 */
sealed interface ColourChoice {
    data object Untouched : ColourChoice
    /**
     * A null hex is an explicit choice of no colour. It never falls back to the saved colour.
     */
    data class Picked(val hex: String?) : ColourChoice

    /** The colour to show: the picked hex, otherwise [current]. */
    fun shown(current: String?): String? = when (this) {
        Untouched -> current
        is Picked -> hex
    }
}
