package app.zenmerex.android.ui.shared

/** A past whole-workout result. */
data class PastResult(
    val logbookId: Int,
    val date: String,
    val distanceMeters: Double,
    val elapsedSeconds: Double,
    /** The erg type of the result; null if unknown. */
    val ergType: String? = null,
    /** Origin group for the picker. */
    val group: PastResultGroup = PastResultGroup.New,
)
