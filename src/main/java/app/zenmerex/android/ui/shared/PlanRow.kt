package app.zenmerex.android.ui.shared

import app.zenmerex.android.domain.IntensityBand
import java.util.UUID

/** One rendered structured-plan step. */
internal data class PlanRow(
    val entryID: UUID?,
    val label: String,
    val amount: String,
    val target: String,
    val band: IntensityBand,
    val isRest: Boolean,
)
