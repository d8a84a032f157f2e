package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.min
import kotlin.math.min

/** The step button scales with the text, capped at the large control height. */
internal object StepperGeometry {
    /**
     * At fontScale 1.5 the box is 1.5 × sm; height then caps it at lg.
     */
    fun scaledBox(fontScale: Float): Dp = AppTheme.ControlHeight.sm * fontScale
    fun height(scaled: Dp): Dp = min(scaled, AppTheme.ControlHeight.lg)
    fun width(scaled: Dp): Dp {
        // Width keeps height's tap:sm proportion, capped at lg times that ratio, so both limits
        // bind at the same scale.
        val ratio = AppTheme.ControlHeight.tap / AppTheme.ControlHeight.sm
        return min(scaled * ratio, AppTheme.ControlHeight.lg * ratio)
    }

    /** The current density with its font scale capped at [AppTheme.TypeScale.accessibility1]. */
    val cappedDensity: Density
        @Composable get() = LocalDensity.current.let { Density(it.density, min(it.fontScale, AppTheme.TypeScale.accessibility1)) }
}
