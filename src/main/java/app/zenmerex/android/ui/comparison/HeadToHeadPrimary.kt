package app.zenmerex.android.ui.comparison

/** Which stroke figure the primary chart leads with. */
enum class HeadToHeadPrimary(val label: String) {
    Pace("Pace"),
    /**
     * Watts is labelled Power.
     */
    Watts("Power"),
}
