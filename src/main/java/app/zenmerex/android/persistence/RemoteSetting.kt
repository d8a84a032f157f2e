package app.zenmerex.android.persistence

/**
 * A group of remote settings, with the [raw] key it is sent under.
 */
enum class RemoteSetting(val raw: String) {
    /**
     * Renaming a constant is harmless; changing [raw] changes the key that is sent.
     */
    Benchmarks("benchmarks"),
    MetricDisplay("metricDisplay"),
}
