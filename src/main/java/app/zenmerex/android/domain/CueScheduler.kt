package app.zenmerex.android.domain

/** Defers work onto a clock measured in seconds. */
interface CueScheduler {
    interface Cancellable {
        fun cancel()
    }

    fun now(): Double
    /**
     * Returns a handle for cancelling the deferred action, timed on the same seconds clock as
     * now().
     */
    fun after(seconds: Double, action: () -> Unit): Cancellable
}
