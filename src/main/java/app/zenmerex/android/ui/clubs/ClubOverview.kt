package app.zenmerex.android.ui.clubs

/**
 * Header data for one club: the attention digits and the trailing facts.
 */
data class ClubOverview(
    /** Place number, if any. */
    val place: Int? = null,
    /** Mono eyebrow (e.g. `OPEN NOW`). */
    val eyebrow: String? = null,
    /** Fact shown under the eyebrow row, with its own tone; independent of [trailing]. */
    val belowBar: Fact? = null,
    /** Figure text, if any. */
    val figure: String? = null,
    /** Additional trailing facts. */
    val trailing: List<Fact> = emptyList(),
    /** Fade the whole header. */
    val dimmed: Boolean = false,
    /** Eyebrow that takes the bar's slot in place of the regular eyebrow
     *  (e.g. `EVENT ENDED · RECAP READY`). */
    val replacesBar: String? = null,
) {
    /** A styled fact cell — the render layer maps [tone] to the palette. */
    data class Fact(
        val text: String,
        val tone: Tone = Tone.Muted,
    )

    /** The visual tone of a fact. */
    enum class Tone { Muted, Current, Soon, Done }
}
