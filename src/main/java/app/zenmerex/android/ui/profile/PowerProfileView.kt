package app.zenmerex.android.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.PowerProfileFormat
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.token
import java.time.ZoneId
import kotlin.math.ln

// Shared x-axis bounds (log duration)
private const val T_MIN = 5.0
/**
 * t=5 maps to 0, t=3600 to w, t=60 to about 0.38w; t outside this range lands outside [0, w], and
 * t must be positive for ln.
 */
private const val T_MAX = 3600.0

// Maps t onto [0, w] on a log scale between T_MIN and T_MAX
private fun xOf(t: Double, w: Float): Float =
    (ln(t) - ln(T_MIN)).div(ln(T_MAX) - ln(T_MIN)).toFloat() * w

// Band fill for the given power, or the primary text colour when no band applies
@Composable
private fun bandColour(watts: Double, benchmark: Int?): Color {
    val band: IntensityBand? = PowerProfileFormat.band(watts, benchmark)
    return band?.let { AppTheme.Palette.bandFill(it.token()) } ?: AppTheme.Palette.textPrimary
}

/**
 * Read on every access, so a device zone change shows on the next read.
 */
private val readerZone: String
    get() = ZoneId.systemDefault().id
