package app.zenmerex.android.domain

/**
 * A monotonic clock in nanoseconds. Its epoch is unknown, so only differences between readings
 * are meaningful.
 */
fun interface MonotonicNanos {
    fun nanos(): Long

    companion object {
        /**
         * System.nanoTime readings are comparable only within one process, and only by
         * subtraction.
         */
        val systemNanoTime: MonotonicNanos = MonotonicNanos { System.nanoTime() }
    }
}
