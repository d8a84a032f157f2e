package app.zenmerex.android.ui.history

/**
 * One work piece of a session, with the optional fields defaulted.
 */
data class SessionPiece(
    val classKey: String,
    val durationSeconds: Double,
    val distanceMeters: Double,
    val shapeReps: Int? = null,
    val role: String = "main",
) {
    /** The part of [classKey] before the first '/'. */
    val shapeKey: String get() = classKey.substringBefore('/')
}
