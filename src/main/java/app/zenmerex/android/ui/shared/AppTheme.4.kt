package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object AppTheme {
    object Laps {
        val chipWidth = 5.dp
        /**
         * A plain fraction, not a dp value; 1f / 3f is about 0.333.
         */
        val currentRowAnchorY = 1f / 3f
    }

    object LapColumns {
        val index = 14.dp
        val chip = 3.dp
        val time = 50.dp
        val stat = 56.dp
        val gap = Spacing.xs
        /**
         * Derived from the columns before it: 14.dp + 3.dp = 17.dp, plus Spacing.micro.
         */
        val leader = index + Spacing.micro + chip
        val chipHeight = 15.dp
    }

    object LapCard {
        val accentBarWidth = 3.dp
        val accentBarHeight = 14.dp
        val accentBarRadius = 1.5.dp
        val progressBar = 3.dp
        val projectionLift = 2.dp
    }

    object LiveControls {
        val icon = 46.dp
        val sideWidth = 56.dp
        val stopHeight = 50.dp
    }

    object MetricCell {
        val height = 76.dp
        val labelLine = 12.dp
        val subLine = 22.dp
        val leadColumnShare = 1.3f
        val lastColumnShare = 0.9f
    }

    object MinScale {
        val metricValue = 0.50f
        val statValue = 0.6f
        val slabValue = 0.70f
        val initials = 0.5f
        val sessionHero = 0.6f
        val sessionMetric = 0.5f
    }

    object Palette {
        // Semantic — set once, read by role.
        val work: Color @Composable get() = bandOrange
        val rest: Color @Composable get() = adaptive(light = 0xFF0891B2, dark = 0xFF22D3EE)
        val heart: Color @Composable get() = adaptive(light = 0xFFDC2F4B, dark = 0xFFFF5A6E)
        val power: Color @Composable get() = textPrimary
        val live: Color @Composable get() = adaptive(light = 0xFF34C759, dark = 0xFF30D158)
        val accent: Color @Composable get() = adaptive(light = 0xFF6D28D9, dark = 0xFFB07CFF)
        /**
         * Takes Color arguments, unlike the other roles, which pass Long ARGB literals.
         */
        val onAccent: Color @Composable get() = adaptive(light = Color.White, dark = Color(0xFF12141A))
        // Structural (adaptive surface/border ink).
        val ground: Color @Composable get() = adaptive(light = 0xFFF7F7F8, dark = 0xFF09070F)
        val ink: Color @Composable get() = adaptive(light = 0xFF16181D, dark = 0xFFF3F6FF)
        /**
         * An alpha byte below 0x80 lets a hex literal fit in Int, so the L suffix keeps these Long
         * like the 0xFF values. Alpha 0x09 is 9/255, about 3.5% opacity.
         */
        val surface: Color @Composable get() = adaptive(light = 0xFFFFFFFF, dark = 0x09FFFFFFL)
        val containerBorder: Color @Composable get() = adaptive(light = 0x1C16181DL, dark = 0x17FFFFFFL)
        val hairline: Color @Composable get() = adaptive(light = 0x0F16181DL, dark = 0x0FFFFFFFL)
        // Status.
        val success: Color @Composable get() = adaptive(light = 0xFF16A34A, dark = 0xFF4ADE80)
        val track: Color @Composable get() = adaptive(light = 0x0D16181DL, dark = 0x14FFFFFFL)
        val diffGood: Color @Composable get() = adaptive(light = 0xFF0D8033, dark = 0xFF6BE680)
        val diffBad: Color @Composable get() = adaptive(light = 0xFFC81E1E, dark = 0xFFFF7A6E)
        val error: Color @Composable get() = adaptive(light = 0xFFFF373C, dark = 0xFFFF4244)
        val warning: Color @Composable get() = adaptive(light = 0xFFD97706, dark = 0xFFFBBF24)
        // Fixed.
        private val bandGrey = Color(0xFF6C788A)
        private val bandBlue = Color(0xFF55A3FF)
        private val bandGreen = Color(0xFF22D96E)
        private val bandLime = Color(0xFFCBF03A)
        private val bandOrange = Color(0xFFFF8A1F)
        private val bandRed = Color(0xFFFF5580)
        private val bandHatch = Color(0xFF78849A)
        /**
         * White at 42% alpha; copy changes only the alpha.
         */
        private val bandHighlight = Color.White.copy(alpha = 0.42f)
        private val onBandInk = Color.Black
        /**
         * Plain vals stay the same in both themes and can be read outside composition.
         */
        val barMarker: Color = Color.White
        val sliderKnob: Color = Color.White
        val comparisonBaseline = Color(0xFFE3E8ED)
        val heartDim = Color(0xFFB84D66)

        // Fixed brand and avatar colors.
        private val avatarDeep = Color(0xFF6D28D9)
        private val brandInk = Color(0xFF15171A)
        private val brandWash = Color(0xFFB07CFF)
        private val brandPaper = Color.White

        // Dock and banner colors, fixed regardless of theme.
        val onGo = Color(0xFFFFFFFF)
        val nearBlack = Color(0xFF0A0D12)
        private val dockBackground = Color(0xFF12171E)
        private val dockAlertBackground = Color(0xFF3A2A12)
        private val dockText = Color(0xFFEAF0F7)
        private val dockSubtext = Color(0xFF95A3B4)
        val bannerReady = Color(0xFF33EB73)
        val bannerWorking = Color(0xFFFFCC00)
        private val restWash = Color(0xFF22D3EE)
    }
}
