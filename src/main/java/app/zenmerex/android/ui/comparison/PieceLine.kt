package app.zenmerex.android.ui.comparison

/**
 * A plain-Kotlin chart line: [values] has one slot per row on the shared X, `null` = a gap.
 * [isFaster] marks the faster line. [isAverage] marks an average line. [secondary] renders on the
 * secondary axis instead of the primary Y axis.
 */
data class PieceLine(
    val values: List<Double?>,
    val isFaster: Boolean,
    val isAverage: Boolean,
    val secondary: Boolean = false,
)
