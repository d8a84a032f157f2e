package app.zenmerex.android.ui.clubs

import java.util.UUID

/** An archived series with its workout count. */
data class ArchivedSeries(
    val id: UUID,
    val name: String,
    val workoutCount: Int,
)
