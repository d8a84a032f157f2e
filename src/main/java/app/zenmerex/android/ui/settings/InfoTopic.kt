package app.zenmerex.android.ui.settings

/** The settings info topics. */
enum class InfoTopic {
    /**
     * Declaration order fixes ordinal and entries order; reordering changes both.
     */
    Privacy,
    Diagnostics,
}
