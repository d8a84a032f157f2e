package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/** A benchmark tag: the benchmark test and the erg it applies to. */
@Serializable
data class BenchmarkRef(val test: String, val erg: String)
