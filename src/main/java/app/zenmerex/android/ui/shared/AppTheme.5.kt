package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object AppTheme {

    // Named colours and adaptive colour roles. Adaptive roles pick between a
    // light-mode and a dark-mode ARGB value through `adaptive`.
    object Palette {

        val menuBand: Color
            /**
             * Light is opaque white. The dark alpha 0x09 is 9 of 255, roughly 3.5% opacity.
             */
            @Composable get() = adaptive(0xFFFFFFFF, 0x09F3F6FF)
        val menuTile: Color
            @Composable get() = adaptive(0x1216181D, 0x12F3F6FF)

        val restWash = Color(0xFF22D3EE)

        val background: Color
            @Composable get() = ground

        // Content drawn on an ink-filled surface uses the ground colour.
        val onInk: Color
            @Composable get() = ground
        val card: Color
            @Composable get() = surface
        val cardInner: Color
            @Composable get() = surfaceRaised

        val surfaceOpaque: Color
            @Composable get() = adaptive(0xFFFFFFFF, 0xFF13111E)

        val separator: Color
            @Composable get() = hairline
        /**
         * border reads separator, which reads hairline, so changing either one changes this too.
         */
        val border: Color
            @Composable get() = separator

        val divider: Color
            @Composable get() = adaptive(0x333C3C43, 0x66545458)

        val regularMaterial: Color
            @Composable get() = adaptive(0xFFF5F5F6, 0xFF232125)

        val accentTagWash: Color
            @Composable get() = adaptive(0x1A6D28D9, 0x24B07CFF)

        val systemFillTertiary: Color
            @Composable get() = adaptive(0x1F767680, 0x3D767680)

        /**
         * Only the RGB part flips between modes. Alpha stays 0x4D, about 30%, here and 0x99, 60%,
         * on labelSecondary.
         */
        val labelTertiary: Color
            @Composable get() = adaptive(0x4D3C3C43, 0x4DEBEBF5)

        val labelSecondary: Color
            @Composable get() = adaptive(0x993C3C43, 0x99EBEBF5)

        val sliderTrack: Color
            @Composable get() = adaptive(0xFFE6E6E6, 0xFF323234)
        val sliderKnob = Color.White

        val textPrimary: Color
            @Composable get() = ink
        val textSecondary: Color
            @Composable get() = inkMuted
        val muted: Color
            @Composable get() = textSecondary
        val textTertiary: Color
            @Composable get() = inkFaint

        val bandGrey = Color(0xFF6C788A)
        val bandBlue = Color(0xFF55A3FF)

        val coldInk: Color
            @Composable get() = adaptive(0xFF006BEE, 0xFF9FD7FF)

        // Faint tint of the blue band.
        val coldWash: Color
            get() = bandBlue.copy(alpha = 0.16f)

        val bandGreen = Color(0xFF22D96E)
        val bandLime = Color(0xFFCBF03A)
        val bandOrange = Color(0xFFFF8A1F)
        val bandRed = Color(0xFFFF5580)

        val bandUnplaceable: Color
            @Composable get() = adaptive(0xFFC9CFD8, 0xFF4A5462)
        val bandHatch = Color(0xFF78849A)

        val inkBlockRest: Color
            @Composable get() = adaptive(0x2916181D, 0x33F3F6FF)
        val inkBlockUnplaced: Color
            @Composable get() = adaptive(0xE016181D, 0x99F3F6FF)

        /**
         * The band colours are fixed across modes, so text drawn on them keeps one ink.
         */
        val onBandInk = Color.Black

        val barChannel: Color
            @Composable get() = adaptive(0xFF12171E, 0xFF1E242C)

        /**
         * An alpha of 0.42 is about 107 of 255.
         */
        val bandHighlight = Color.White.copy(alpha = 0.42f)

        val brandInk = Color(0xFF15171A)
        val brandPaper = Color.White
        val brandWash = Color(0xFFB07CFF)
        val avatarDeep = Color(0xFF6D28D9)

        val benchmarkTile: Color
            @Composable get() = adaptive(0x0F16181D, 0x0FF3F6FF)
    }
}
