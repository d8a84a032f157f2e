package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Design tokens: colours, radii, spacing and component geometry.
 * Colour access is composition-locally adaptive.
 */
object AppTheme {

    // ── Palette ──

    object Palette {
        val liveGround: Color @Composable get() = ground
        val liveValueInk: Color @Composable get() = adaptive(Color(0xFF15171A), Color.White.copy(alpha = 0.92f))
        val liveLabelInk: Color @Composable get() = adaptive(Color(0xFF6B7280), Color.White.copy(alpha = 0.45f))
        val liveHairline: Color @Composable get() = adaptive(Color.Black.copy(alpha = 0.10f), Color.White.copy(alpha = 0.09f))
        val livePanelFill: Color @Composable get() = adaptive(Color.White, Color.White.copy(alpha = 0.055f))
        /**
         * The leading 0x1C byte is alpha, about 11% opacity; the border tints whatever lies
         * beneath the panel.
         */
        val livePanelBorder: Color @Composable get() = adaptive(Color(0x1C16181D), Color.White.copy(alpha = 0.12f))
        val liveCurrentWash: Color @Composable get() = adaptive(Color.Black.copy(alpha = 0.07f), Color.White.copy(alpha = 0.12f))
        /**
         * Derived from textPrimary rather than a literal, so the dash follows the text colour in
         * both modes at 17% opacity.
         */
        val placeholderDash: Color @Composable get() = textPrimary.copy(alpha = 0.17f)
        /**
         * Tracks liveGround, so the ring around the white barMarker changes with the mode while
         * the marker stays white.
         */
        val barMarkerRing: Color @Composable get() = liveGround.copy(alpha = 0.9f)

        // Control dock: fixed colours, the same in both modes (not adaptive).
        val dockBackground = Color(0xFF12171E)
        val dockAlertBackground = Color(0xFF3A2A12)
        val dockText = Color(0xFFEAF0F7)
        val dockSubtext = Color(0xFF95A3B4)
        val barMarker = Color.White
    }

    // ── Literal tokens ──

    object Radius {
        val micro = 4.dp
        val inner = 6.dp
        val sm = 8.dp
        /**
         * Alias of sm; changing sm also resizes chips. card aliases lg the same way.
         */
        val chip = sm
        val md = 10.dp
        val lg = 14.dp
        val card = lg
        val button = 16.dp
        val panel = 18.dp
        val cardLarge = 22.dp
        val pill = 999.dp                            // capsule
    }

    object Spacing {
        val hairline = 1.dp
        val tight = 2.dp
        val micro = 4.dp
        /**
         * The sp1 to sp6 names alias the named steps, so editing micro, xs, sm, md, lg or xl also
         * changes the matching spN.
         */
        val sp1 = micro
        val microPlus = 6.dp
        val xs = 8.dp
        val sp2 = xs
        val xsPlus = 10.dp
        val sm = 12.dp
        val sp3 = sm
        val smPlus = 14.dp
        val md = 16.dp
        val sp4 = md
        val lg = 24.dp
        val sp5 = lg
        val xl = 32.dp
        val sp6 = xl
        val stackedLines = (-5).dp // negative: stacked lines overlap
        // One physical pixel expressed in dp.
        val pixel @Composable get() = with(LocalDensity.current) { 1f.toDp() }
    }

    /**
     * Tag plate wash alphas.
     */
    object Tag {
        val neutralWash = 0.08f
        val successWash = 0.16f
        val errorWash = 0.14f
    }

    object Totals {
        val satelliteSlot = 18.dp
    }

    object Rail {
        val notchOpacity = 0.55f
        val notchWidth = 3.dp
        val notchHeight = 22.dp
        val notchRadius = 2.dp
        val pinWidth = 5.dp
        val pinHeight = 26.dp
        val pinRadius = 3.dp
        val pinRingWidth = 2.dp
        val pinRing = 1.dp
        /** The 1.5 dp pin border. */
        val pinBorder = 1.5f.dp
        val caretWidth = 12.dp
        val caretHeight = 7.dp
        val caretGap = 1.dp
        val labelGap = 4.dp
        val labelTracking = 0.2f
        val labelHeight = 12.dp
        val height = 20.dp
        val segmentOpacity = 0.9f
        val segmentRadius = 3.dp
        val segmentGap = 3.dp
    }

    object Skeleton {
        val labelWidth = 132.dp
        val valueWidth = 48.dp
        val barHeight = 12.dp
        val breatheOpacity = 0.55f
    }

    /**
     * Continuous-corner shape with the given radius.
     */
    object Shape {
        /**
         * Builds a new shape object on every call.
         */
        fun continuous(radius: Dp): ContinuousRoundedCornerShape =
            ContinuousRoundedCornerShape(radius)
    }
}
