package app.zenmerex.android.domain

/**
 * Step 3 counts toward the totals only while the Logbook is connected and platforms is Done.
 */
data class ConnectionGuide(
    val logbookConnected: Boolean = false,
    val platforms: Answer? = null,
    val arrived: Arrival? = null,
    val logbookApplicationsUrl: String? = null,
    /** Whether a session has been sent to the Logbook. */
    val hasPushedSession: Boolean = false,
    /** Whether a test session has been sent. */
    val testSent: Boolean = false,
) {
    enum class Answer(val wire: String) {
        Done("done"),
        Skipped("skipped");
        companion object {
            /**
             * A null or unrecognised string gives null, so the step reads as unanswered.
             */
            fun of(raw: String?): Answer? = entries.find { it.wire == raw }
        }
    }

    enum class Arrival(val wire: String) {
        Yes("yes"),
        No("no");
        companion object {
            fun of(raw: String?): Arrival? = entries.find { it.wire == raw }
        }
    }

    /** Whether step 3 exists at all for this record. */
    val showsArrivalCheck: Boolean
        get() = logbookConnected && platforms == Answer.Done

    /**
     * The Logbook and platform steps always count; the arrival check counts
     * only when it is shown and the session arrived.
     */
    val doneCount: Int
        get() = (if (logbookConnected) 1 else 0) +
            (if (platforms != null) 1 else 0) +
            (if (showsArrivalCheck && arrived == Arrival.Yes) 1 else 0)

    /** The number of steps the guide currently has. */
    val totalCount: Int
        get() = 2 + if (showsArrivalCheck) 1 else 0

    /**
     * Skipping platforms hides step 3: a connected Logbook plus Skipped gives 2 of 2 and completes
     * the guide.
     */
    fun isComplete(): Boolean = doneCount >= totalCount

    val status: String
        get() = if (isComplete()) ConnectionGuideText.statusDone else ConnectionGuideText.statusNotDone

    /** The step that needs attention next. */
    val firstOpenStep: Int
        get() = when {
            !logbookConnected -> 1
            platforms == null -> 2
            // An Arrival.No answer leaves step 3 open, the same as no answer.
            showsArrivalCheck && arrived != Arrival.Yes -> 3
            else -> 2
        }

    /** The key of the arrival question, or null before any session was sent. */
    val questionKey: String?
        get() = when {
            // A sent test session takes precedence over an earlier pushed session.
            testSent -> "step3_test_question"
            hasPushedSession -> "step3_question"
            else -> null
        }

    /**
     * Null when no session was sent or the key has no entry in byKey.
     */
    val question: String?
        get() = questionKey?.let { ConnectionGuideText.byKey[it] }
}
