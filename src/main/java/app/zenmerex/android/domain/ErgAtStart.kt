package app.zenmerex.android.domain

// A template that resolves its erg at start is stamped with the connected erg, or with the
// current choice when no erg is connected. Other templates are used as written.

/** Resolving the one declared choice a freshly-started session is still owed. */
object ErgAtStart {
    /** The outcome of the after-warmup question: use the template as written, a known erg, or ask. */
    sealed interface Answer {
        data object AsWritten : Answer

        data class OnErg(val erg: ErgType) : Answer

        data object Ask : Answer
    }

    /**
     * The template with its erg resolved. A template that does not resolve at start is returned
     * unchanged; otherwise the connected erg wins over [currentErgType].
     */
    fun resolvingErg(
        template: WorkoutTemplate,
        connectedErgType: ErgType?,
        currentErgType: ErgType,
    ): WorkoutTemplate =
        if (!template.resolvesErgAtStart) template
        else template.onErg(connectedErgType ?: currentErgType)

    /** What the one question's answer resolves to — the declared option, the connected erg, or asking. */
    fun afterWarmupQuestion(template: WorkoutTemplate, connectedErgType: ErgType?): Answer =
        when {
            // A template that does not resolve at start is never asked about, even when an erg is
            // connected.
            !template.resolvesErgAtStart -> Answer.AsWritten
            // Unlike resolvingErg, the current choice is not used here, so without a connected erg
            // the answer is to ask.
            connectedErgType != null -> Answer.OnErg(connectedErgType)
            else -> Answer.Ask
        }
}
