package app.zenmerex.android.ui.shared

/**
 * Which boundary of a range-bar band a rule applies to.
 */
internal enum class BandRule {

    /** The band's outer edge. */
    Edge,

    /** The boundary between two neighboring bands. */
    Between,
}
