package app.zenmerex.android.ui.comparison

/** Which sub-pane sits under the primary chart. */
enum class HeadToHeadPane(val label: String) {
    /**
     * Each label is the text its toggle shows.
     */
    None("None"),
    Hr("♥"),
    Spm("spm"),
}
