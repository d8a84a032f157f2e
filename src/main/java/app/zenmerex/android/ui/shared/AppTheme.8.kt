package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle

object AppTheme {

    object TypeScale {
        val xxLarge = 1.235f
        val xxxLarge = 1.35f
        val accessibility1 = 1.647f
        val accessibility3 = 2.0f
        /**
         * stackedLayout aliases xxLarge, so editing xxLarge (1.235) moves both.
         */
        val stackedLayout = xxLarge
    }

    object Typography {
        const val SF_LINE_HEIGHT = 1.1933594f

        /** Bottom-aligned, untrimmed line box shared by the fixed and scaled styles. */
        val fixedLineBox = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Bottom,
            trim = LineHeightStyle.Trim.None
        )

        /** A fixed-size style: font size from [fixedSp], line height from the top-level
         *  fixedLineBox for the same size, plus optional weight, family and font features,
         *  on the [fixedLineBox] line box. */
        @Composable
        private fun fixed(
            size: Float,
            weight: FontWeight? = null, family: FontFamily? = null, features: String? = null
        ) = TextStyle(
            fontSize = fixedSp(size), fontWeight = weight, fontFamily = family,
            fontFeatureSettings = features,
            lineHeight = fixedLineBox(size), lineHeightStyle = fixedLineBox
        )

        /**
         * The OpenType "tnum" feature gives every digit the same advance width, so a changing
         * number does not shift its neighbours.
         */
        private const val TABULAR = "tnum"

        /**
         * Only these two set a family; the other fixed styles leave fontFamily null and take it
         * from the surrounding style.
         */
        val heroNumber @Composable get() = fixed(96f, FontWeight.Bold, FontFamily.SansSerif)
        val bigNumber @Composable get() = fixed(60f, FontWeight.SemiBold, FontFamily.SansSerif)
        val metricValueHero @Composable get() = fixed(30f, FontWeight.ExtraBold, features = TABULAR)
        val metricValue @Composable get() = fixed(18f, FontWeight.SemiBold, features = TABULAR)
        val metricCaption @Composable get() = fixed(11f, FontWeight.SemiBold, features = TABULAR)
        val metricSub @Composable get() = fixed(16f, FontWeight.SemiBold, features = TABULAR)
        val metricLabel @Composable get() = fixed(10f, FontWeight.Bold)
        val cardTitle @Composable get() = fixed(22f, FontWeight.Bold, features = TABULAR)
        val offerNumber @Composable get() = fixed(52f, FontWeight.ExtraBold, features = TABULAR)
        val heroPair @Composable get() = fixed(25f, FontWeight.ExtraBold, features = TABULAR)
        val heroPairSecondary @Composable get() = fixed(25f, FontWeight.Bold, features = TABULAR)
        /**
         * These three sizes come from Control instead of a literal, read through .value each time
         * the getter runs.
         */
        val heroPairTenth @Composable get() = fixed(Control.heroPairTenth.value, FontWeight.SemiBold, features = TABULAR)
        val metricValueHeroTenth @Composable get() = fixed(Control.metricValueHeroTenth.value, FontWeight.SemiBold, features = TABULAR)
        val liveHeading @Composable get() = fixed(Control.liveHeading.value, FontWeight.Bold)
        val discGlyph @Composable get() = fixed(15f, FontWeight.Bold)

        /**
         * The second argument is the leading handed to paragraphLineBox, e.g. 41 for a 34 size,
         * rather than a height derived from size alone.
         */
        val largeTitle @Composable get() = scaled(34f, 41f, FontWeight.Normal)

        val bodyEmphasized @Composable get() = scaled(17f, 22f, FontWeight.Medium)

        val logMono @Composable get() = fixed(10f, family = FontFamily.Monospace)

        val railBandValue @Composable get() = fixed(12f, FontWeight.SemiBold, features = TABULAR)

        /**
         * Sized through scaledSp, unlike fixed, but keeps the same bottom-aligned fixedLineBox; no
         * family or features are set.
         */
        @Composable
        private fun scaled(size: Float, leading: Float, weight: FontWeight) = TextStyle(
            fontSize = scaledSp(size), fontWeight = weight,
            lineHeight = paragraphLineBox(size, leading), lineHeightStyle = fixedLineBox
        )
    }

}
