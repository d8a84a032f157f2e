package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// This file shows part 6 of 9 of the AppTheme object. It holds the Palette object, which supplies
// the named colours, and the functions that pick a band's fill, ink and label colours.
// Members used here but declared in other parts:
//   @get:Composable val textPrimary: Color
//   @get:Composable val bandUnplaceable: Color
object AppTheme {
    // MARK: - Colour Palette

    object Palette {
        // Action colour (adaptive: day, night).
        val go: Color @Composable get() = adaptive(Color(0xFF22C55E), Color(0xFF2FCF78))
        // Deeper action green (adaptive).
        val goDeep: Color @Composable get() = adaptive(Color(0xFF17A75A), Color(0xFF1FB866))
        // Comparison colours: "this" uses the action green, "best" its own adaptive hue.
        val compareThis: Color @Composable get() = go
        /**
         * compareThis above reads go, so retuning go also changes the "this" comparison colour.
         */
        val compareBest: Color @Composable get() = adaptive(Color(0xFF0891B2), Color(0xFF22D3EE))

        // Text/icon colour on the action fill, the same in both modes.
        val onGo: Color = Color(0xFFFFFFFF)

        // Danger — borders/icons/text.
        val danger: Color @Composable get() = adaptive(Color(0xFFD9264F), Color(0xFFFF4D6D))

        // Translucent washes of the danger hues.
        val dangerFill: Color @Composable get() = adaptive(
            Color(0x17D9264F),
            Color(0x1FFF4D6D)
        )
        /**
         * Same RGB as danger, at alpha 0x59 ≈ 35% in day and 0x4D ≈ 30% in night.
         */
        val dangerBorder: Color @Composable get() = adaptive(
            Color(0x59D9264F),
            Color(0x4DFF4D6D)
        )

        // Card border (adaptive)
        val cardBorder: Color @Composable get() = adaptive(Color(0x1C16181D), Color(0x1FFFFFFF))

        // Raised chrome surface: opaque white in day, translucent white in night;
        // the opaque variant stays solid in both modes.
        val surfaceRaised: Color @Composable get() = adaptive(Color(0xFFFFFFFF), Color(0x0FFFFFFF))
        /**
         * Night uses a solid dark colour instead of the 0x0F (≈6%) white wash above, so nothing
         * beneath shows through.
         */
        val surfaceRaisedOpaque: Color @Composable get() = adaptive(Color(0xFFFFFFFF), Color(0xFF13111E))

        /**
         * Same alpha in both modes, 0x99 = 153/255 ≈ 60%; only the base colour flips between day
         * and night.
         */
        val inkMuted: Color @Composable get() = adaptive(Color(0x9916181D), Color(0x99F3F6FF))
        /**
         * Alpha 0x6B = 107/255 ≈ 42%, kept the same in both modes.
         */
        val inkFaint: Color @Composable get() = adaptive(Color(0x6B16181D), Color(0x6BF3F6FF))

        // Divider/utility line colour — toned in day, faint white in night.
        val hairlineWash: Color @Composable get() = adaptive(Color(0x0F16181D), Color(0x0FFFFFFF))

        // Fixed band fill hues, the same in both modes.
        private val bandGrey: Color = Color(0xFF6C788A)
        private val bandBlue: Color = Color(0xFF55A3FF)
        private val bandGreen: Color = Color(0xFF22D96E)
        private val bandLime: Color = Color(0xFFCBF03A)
        private val bandOrange: Color = Color(0xFFFF8A1F)
        private val bandRed: Color = Color(0xFFFF5580)

        // Fill for the hatched band.
        private val bandHatch: Color = Color(0xFF78849A)

        // Text inks for the band hues (adaptive: day, night).
        private val bandGreyInk: Color @Composable get() = adaptive(Color(0xFF677284), Color(0xFF6C788A))
        /**
         * Night inks repeat the fill hue exactly (0xFF55A3FF for blue); only the day ink is a
         * darker shade.
         */
        private val bandBlueInk: Color @Composable get() = adaptive(Color(0xFF006BEE), Color(0xFF55A3FF))
        private val bandGreenInk: Color @Composable get() = adaptive(Color(0xFF148242), Color(0xFF22D96E))
        private val bandLimeInk: Color @Composable get() = adaptive(Color(0xFF637A0A), Color(0xFFCBF03A))
        private val bandOrangeInk: Color @Composable get() = adaptive(Color(0xFFB55600), Color(0xFFFF8A1F))
        private val bandRedInk: Color @Composable get() = adaptive(Color(0xFFE01045), Color(0xFFFF5580))

        /** Solid fill colour for a band. */
        @Composable
        fun bandFill(band: IntensityBandToken): Color = when (band) {
            // No else branch, so the when stays exhaustive; a new band token must be handled here,
            // in bandInk and in bandLabelInk.
            IntensityBandToken.Grey -> bandGrey
            IntensityBandToken.Blue -> bandBlue
            IntensityBandToken.Green -> bandGreen
            IntensityBandToken.Lime -> bandLime
            IntensityBandToken.Orange -> bandOrange
            IntensityBandToken.Red -> bandRed
            // The only fill not declared in Palette; it comes from AppTheme and is reused as the
            // unplaceable ink.
            IntensityBandToken.Unplaceable -> bandUnplaceable
            IntensityBandToken.Hatched -> bandHatch
        }

        /** The hue used to INK a value on a transparent band ground — the band's own ink,
         * or the fill itself for the unplaceable and hatched bands. */
        @Composable
        fun bandInk(band: IntensityBandToken): Color = when (band) {
            IntensityBandToken.Grey -> bandGreyInk
            IntensityBandToken.Blue -> bandBlueInk
            IntensityBandToken.Green -> bandGreenInk
            IntensityBandToken.Lime -> bandLimeInk
            IntensityBandToken.Orange -> bandOrangeInk
            IntensityBandToken.Red -> bandRedInk
            // These two bands have no ink of their own, so their ink always follows their fill;
            // changing either fill also changes the ink.
            IntensityBandToken.Unplaceable, IntensityBandToken.Hatched -> bandFill(band)
        }

        /** Value-digit ink ON the band fill — white on the grey/blue/red fills,
         * near‑black on green/lime/orange, the primary text colour otherwise. */
        @Composable
        fun bandLabelInk(band: IntensityBandToken): Color = when (band) {
            IntensityBandToken.Grey, IntensityBandToken.Blue, IntensityBandToken.Red -> Color.White
            IntensityBandToken.Green, IntensityBandToken.Lime, IntensityBandToken.Orange -> nearBlack
            IntensityBandToken.Unplaceable, IntensityBandToken.Hatched -> textPrimary
        }

        // Near-black label ink.
        private val nearBlack = Color(0xFF0A0D12)
    }

}
