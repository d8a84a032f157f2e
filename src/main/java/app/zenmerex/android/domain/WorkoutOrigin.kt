package app.zenmerex.android.domain

/**
 * Raw origin keys for workouts.
 */
object WorkoutOrigin {
    /**
     * The key is the string value, not the constant name.
     */
    const val displayed = "Yours"
    const val zenmeRex = "ZenmeRex"
    const val custom = "Custom"
}
