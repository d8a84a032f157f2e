package app.zenmerex.android.ui.comparison

/** One comparison column of the readout. */
data class ReadoutColumn(
    val name: String,
    val mine: String,
    val theirs: String,
    val delta: String,
)
