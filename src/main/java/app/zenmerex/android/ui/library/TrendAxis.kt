package app.zenmerex.android.ui.library

import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.ui.shared.AppTheme

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

// ── Dynamic scale ─────────────────────────────────────────────────────────────
//
// Derives the chart's y-axis gridlines from the data: steps of 1/2/4/5/10 times the unit,
// padded but snug.

/**
 * The value-axis domain [floor, ceiling] and its gridline count. [first] is 0 for a unit-stepped
 * axis and 1 for the padded fallback.
 */
data class TrendAxis(val floor: Double, val ceiling: Double, val lines: Int, val first: Int) {
    companion object {
        /**
         * An axis for the [lo, hi] range. Without a positive [unit], pads the range and uses the
         * theme's gridline count. Otherwise tries growing multiples of [unit] and takes the first
         * whose line count fits within 5; if that gives fewer than 3, the previous candidate is used.
         */
        fun of(lo: Double, hi: Double, unit: Double?): TrendAxis {
            // The span is at least 1, so a flat series (hi == lo) still gets padding in the
            // fallback branch.
            val span = max(1.0, hi - lo)
            if (unit == null || unit <= 0.0) {
                val pad = max(0.5, AppTheme.Chart.scalePad * span)
                return TrendAxis(lo - pad, hi + pad, AppTheme.Chart.gridLines + 1, 1)
            }
            var fallback: TrendAxis? = null
            for (mult in listOf(1.0, 2.0, 4.0, 5.0, 10.0)) {
                val u = unit * mult
                var floor = floor(lo / u) * u
                // If lo sits within a quarter step of the line below, drop one more step so data
                // never hugs the edge. For example, lo=3, hi=7, unit=1 gives 2..8, which is 6
                // lines and too many. With step 2 it gives 2..8 and 3 lines, which is used.
                if (lo - floor < u * 0.25) floor -= u
                var ceil = ceil(hi / u) * u
                if (ceil - hi < u * 0.25) ceil += u
                val lines = max(1, Rounding.halfAwayFromZeroToInt((ceil - floor) / u))
                val candidate = TrendAxis(floor, ceil, lines, 0)
                if (lines + 1 <= 5) {
                    // Fewer than 3 lines means the previous, denser candidate is used. On the
                    // first multiple there is no previous one.
                    return if (lines + 1 >= 3) candidate else (fallback ?: candidate)
                }
                fallback = candidate
            }
            // This is non-null because every pass that doesn't return sets fallback.
            return checkNotNull(fallback)
        }
    }
}
