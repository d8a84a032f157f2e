package app.zenmerex.android.domain

/** The free-text description a writer gives a workout. */
object WorkoutDescription {
    const val maxLength = 500

    /** The text as stored: capped and trimmed; blank text stores as no description. */
    fun forSaving(text: String): String? = capped(text).trim().ifEmpty { null }

    /** The text cut to [maxLength] characters, as typed text is held. */
    fun capped(text: String): String = text.take(maxLength)
}
