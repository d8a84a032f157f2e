/*
 * Holds the wording of the Logbook connection guide as constants, and also exposes it through the
 * byKey map for lookups by string key. ConnectionGuide reads statusDone and statusNotDone directly
 * for its status. It resolves its arrival question by passing questionKey to byKey, so a key
 * missing from the map gives a null question. Only step2Line is computed, from a template and the
 * browser constant.
 */
package app.zenmerex.android.domain

/** The connection guide's copy, also available by key in [byKey]. */
object ConnectionGuideText {
    const val rowTitle = "Send sessions to training platforms"
    const val pageTitle = "Training platforms"
    const val intro =
        "ZenmeRex sends each session to your Concept2 Logbook. " +
            "The Logbook passes it on to the training platforms you connect there."

    const val step1Title = "Connect your Logbook"
    const val step1Line =
        "Do this before you row: a session is only passed on when it first reaches the Logbook."
    const val connectButton = "Connect Concept2 Logbook"

    const val step2Title = "Connect your platforms in the Logbook"
    /**
     * Read the finished text through step2Line. The byKey entry "step2_line" maps to this raw
     * template, so a lookup by key still contains the {browser} placeholder.
     */
    const val step2LineTemplate =
        "Opens your Logbook’s Applications page in {browser}. " +
            "Tap Connect next to each platform you use and sign in."
    const val step2Note =
        "Your watch already sends to a platform? Connect it here too. " +
            "A watch only passes on what it recorded."
    const val step2Skip = "I don’t use any"
    const val openButton = "Open Logbook applications"
    const val step2TestLine =
        "When you’ve connected them, come back here and send a test session to see it arrive. " +
            "You can remove it from the Logbook afterwards, but a copy that reached a platform has to be deleted there."
    const val doneButton = "Done"

    const val needsLogbook = "Connect your Logbook first."

    const val step3Title = "Check it arrived"
    const val step3Line =
        "Send a one-minute test session to your Logbook and see whether it reaches your platforms. " +
            "You can remove it from the Logbook afterwards, but a copy that reached a platform has to be deleted there."
    const val testButton = "Send a test session"
    /**
     * ConnectionGuide.questionKey yields "step3_question" when a session was pushed but no test
     * was sent. That key must match its byKey entry, or ConnectionGuide.question returns null.
     */
    const val step3Question = "Did your last session show up on your platforms?"
    /**
     * Takes priority over step3Question whenever testSent is true, because questionKey checks
     * testSent before hasPushedSession.
     */
    const val step3TestQuestion = "Did the test session show up on your platforms?"
    const val yesButton = "Yes"
    const val noButton = "No"
    const val step3Help =
        "Connected after that session was sent? It won’t be passed on. " +
            "Delete it in the Logbook, then Resync it from the session’s page on the web."

    const val removeButton = "Remove the test session"
    const val removeNote = "Removes it from your Logbook only. Delete the copies on your platforms yourself."
    const val testFailed = "Couldn’t send the test session. Try again in a moment."

    /** Fills the {browser} placeholder of the step 2 line. */
    const val browser = "your browser"

    /**
     * Computed on every read. replace swaps each "{browser}" with browser, giving "Opens your
     * Logbook’s Applications page in your browser. Tap Connect…".
     */
    val step2Line: String
        get() = step2LineTemplate.replace("{browser}", browser)

    /**
     * stateDone, doneButton and statusDone share the same words but have separate keys, so each
     * can be reworded without affecting the others.
     */
    const val stateDone = "Done"
    const val stateSkipped = "Not used"
    const val stateArrived = "Arrived"
    const val changeButton = "Change"

    /**
     * ConnectionGuide.status shows this once doneCount reaches totalCount, and statusNotDone
     * otherwise.
     */
    const val statusDone = "Done"
    const val statusNotDone = "Not done"

    /** Every line of the guide by its key. */
    val byKey: Map<String, String> = mapOf(
        "row_title" to rowTitle,
        "page_title" to pageTitle,
        "intro" to intro,
        "step1_title" to step1Title,
        "step1_line" to step1Line,
        "connect_button" to connectButton,
        "step2_title" to step2Title,
        "step2_line" to step2LineTemplate,
        "step2_note" to step2Note,
        "step2_skip" to step2Skip,
        "open_button" to openButton,
        "step2_test_line" to step2TestLine,
        "done_button" to doneButton,
        "needs_logbook" to needsLogbook,
        "step3_title" to step3Title,
        "step3_line" to step3Line,
        "test_button" to testButton,
        "step3_question" to step3Question,
        "step3_test_question" to step3TestQuestion,
        "yes_button" to yesButton,
        "no_button" to noButton,
        "step3_help" to step3Help,
        "remove_button" to removeButton,
        "remove_note" to removeNote,
        "test_failed" to testFailed,
        "state_done" to stateDone,
        "state_skipped" to stateSkipped,
        "state_arrived" to stateArrived,
        "change_button" to changeButton,
        "status_done" to statusDone,
        "status_not_done" to statusNotDone,
    )

    /** The label of a numbered step. */
    fun stepLabel(number: Int, title: String): String = "Step $number, $title"
}
