package app.zenmerex.android.ui.live

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.zenmerex.android.ui.shared.AppTheme
import kotlin.math.abs

/// Which way an against-the-target diff leans. A diff is on target while its magnitude is
/// below the printable resolution.
public enum class TargetDiff {
    Over,
    On,
    Below;

    public companion object {
        /// `printableFrom` is the smallest printed step in the diff's own units.
        public fun of(ahead: Double, printableFrom: Double): TargetDiff =
            if (abs(ahead) < printableFrom) {
                // The sign is ignored below the threshold: with printableFrom 0.1, an ahead of
                // -0.04 or 0.09 is On.
                On
            } else if (ahead > 0.0) {
                Over
            } else {
                Below
            }
    }
}

/**
 * Being over the target reads as success and being below reads as error.
 */
public val TargetDiff.ink: Color
    @Composable get() =
        when (this) {
            TargetDiff.Over -> AppTheme.Palette.success
            TargetDiff.On -> AppTheme.Palette.liveLabelInk
            TargetDiff.Below -> AppTheme.Palette.error
        }
