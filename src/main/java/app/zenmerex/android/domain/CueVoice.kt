package app.zenmerex.android.domain

/** The voice that speaks cues. */
interface CueVoice {
    fun say(cue: Cue)

    /** Readies the voice before the next cue. */
    fun prewarm(bridgeToSeconds: Double? = null)

    /**
     * Does nothing by default, so voices need not override it, and Silent keeps that default.
     */
    fun prepare(lines: List<Pair<String, Double?>>) {}

    object Silent : CueVoice {
        override fun say(cue: Cue) {}

        override fun prewarm(bridgeToSeconds: Double?) {}
    }
}
