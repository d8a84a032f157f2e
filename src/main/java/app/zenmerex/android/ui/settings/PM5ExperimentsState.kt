package app.zenmerex.android.ui.settings

/** Input state for [PM5ExperimentsContent]. */
data class PM5ExperimentsState(
    /** True while an experiment is in flight. */
    val running: Boolean = false,
    /** One-line status text. */
    val status: String = "",
    /** A PM5 is connected - required for every experiment. */
    val isConnected: Boolean = false,
    /** A workout session is active - blocks experiments. */
    val isSessionActive: Boolean = false,
    /** Experiment log lines. */
    val logLines: List<String> = emptyList(),
) {
    /** True when launching an experiment must be disabled: one is running,
     * there is no connection, or a session is active. */
    val blocked: Boolean
        get() = running || !isConnected || isSessionActive
}
