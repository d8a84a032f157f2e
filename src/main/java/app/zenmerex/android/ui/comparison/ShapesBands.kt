package app.zenmerex.android.ui.comparison

/** The two bands of shapes, with their fixed titles. */
object ShapesBands {
    /** How many shapes of a band are shown at first. */
    const val BAND_LIMIT = 5

    /**
     * Band titles are fixed strings rather than string resources.
     */
    const val DISTANCE = "Distances"
    const val TIME = "Durations"
}
