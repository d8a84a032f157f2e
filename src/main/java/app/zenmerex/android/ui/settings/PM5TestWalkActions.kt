package app.zenmerex.android.ui.settings

/**
 * Every callback defaults to a no-op, so partial implementations still compile.
 */
interface PM5TestWalkActions {
    /** Starts the walk at step [at]. */
    fun start(at: Int) {}
    fun previous() {}
    fun next() {}
    /** Toggles between paused and running. */
    fun pauseOrResume() {}
    fun skipStep() {}
    fun captureNow() {}
    fun export() {}
    fun endWalk() {}
}
