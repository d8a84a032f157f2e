package app.zenmerex.android.domain

/** One spoken instruction. */
data class Cue(
    /** The spoken words. */
    val text: String,
    /** Speech rate; 1.0 is normal speed. */
    val rate: Double = 1.0,
    /** Interrupt whatever is being spoken. */
    val preempt: Boolean = false,
    /** Optional hold, in seconds, for dimming other audio. */
    val holdDimSeconds: Double? = null,
    /** Vibrate with this cue. */
    val haptic: Haptic = Haptic.None,
) {
    /**
     * None is the default, and Boundary and Finish are the two vibration kinds a cue can carry.
     */
    enum class Haptic { None, Boundary, Finish }
}
