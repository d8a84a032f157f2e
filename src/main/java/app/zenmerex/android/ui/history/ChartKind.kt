package app.zenmerex.android.ui.history

import androidx.compose.ui.graphics.vector.ImageVector
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.ui.shared.AppTheme
import com.composables.icons.lucide.Activity
import com.composables.icons.lucide.Gauge
import com.composables.icons.lucide.Heart
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Zap

/** The 4 chart kinds — pace, power, HR, stroke rate. */
enum class ChartKind {
    /**
     * Each `when` in this enum has no else branch, so a new kind fails to compile until it gets a
     * title, icon and unit.
     */
    Pace, Power, HR, SR;

    val title: String get() = when (this) {
        Pace -> "Pace"
        Power -> "Power"
        HR -> "Heart rate"
        SR -> "Stroke rate"
    }

    val icon: ImageVector get() = when (this) {
        Pace -> Lucide.Gauge
        Power -> Lucide.Zap
        HR -> Lucide.Heart
        SR -> Lucide.Activity
    }

    val unit: String get() = when (this) {
        // Pace is a time per 500 m, so its suffix reads as a divisor; the others are plain units.
        Pace -> "/500m"; Power -> "W"; HR -> "bpm"; SR -> "spm"
    }

    /** Pace is drawn with an inverted Y axis. */
    val invertsY: Boolean get() = this == Pace

    /** Gap length that breaks the trace; HR uses its own threshold. */
    val breakSeconds: Double
        get() = if (this == HR) AppTheme.Chart.hrTraceBreakSeconds
                else AppTheme.Chart.traceBreakSeconds

    /** Pace is formatted from tenths of a second; the other kinds are rounded half away
     *  from zero to a whole number. */
    fun format(v: Double): String =
        if (this == Pace) PaceMath.formatTenths(v)
        else Rounding.halfAwayFromZeroToInt(v).toString()
}
