package app.zenmerex.android.ui.live

/**
 * The [ErgChoiceSheet] copy, isolated from Compose so the wording can be checked on the plain JVM.
 *
 * The subhead is the one piece of copy the user reads before choosing: it names the activity being
 * started and says why the pick matters — the leaderboard and the benchmark are kept separately for
 * each machine, so starting on the wrong one would record the effort against the wrong erg.
 */
internal object ErgChoiceText {

    /**
     * These are plain constants, so JVM tests can assert the exact heading and cancel label
     * without a Compose runtime.
     */
    const val TITLE = "Which erg?"
    const val CANCEL = "Cancel"

    /**
     * The subhead naming [title]. States the reason and that nothing is connected to the machine.
     */
    fun message(title: String): String =
        "$title counts separately on each machine — its leaderboard and your benchmark are " +
            "both per erg. Nothing is connected, so pick the one you are on."
}
