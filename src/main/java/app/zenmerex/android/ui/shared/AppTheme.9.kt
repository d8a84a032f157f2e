package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object AppTheme {

    object Typography {
        // Scalable text roles: point size, leading and weight.
        val title:      TextStyle @Composable get() = scaled(Points.title, Leading.title, FontWeight.Normal)
        val title2:     TextStyle @Composable get() = scaled(Points.title2, Leading.title2, FontWeight.Normal)
        val title3:     TextStyle @Composable get() = scaled(Points.title3, Leading.title3, FontWeight.Normal)
        /**
         * Same point size and leading as body; only the SemiBold weight sets headline apart.
         */
        val headline:   TextStyle @Composable get() = scaled(Points.headline, Leading.headline, FontWeight.SemiBold)
        val body:       TextStyle @Composable get() = scaled(Points.body, Leading.body, FontWeight.Normal)
        val callout:    TextStyle @Composable get() = scaled(Points.callout, Leading.callout, FontWeight.Normal)
        val subheadline:TextStyle @Composable get() = scaled(Points.subheadline, Leading.subheadline, FontWeight.Normal)
        val footnote:   TextStyle @Composable get() = scaled(Points.footnote, Leading.footnote, FontWeight.Normal)
        val caption:    TextStyle @Composable get() = scaled(Points.caption, Leading.caption, FontWeight.Normal)
        val caption2:   TextStyle @Composable get() = scaled(Points.caption2, Leading.caption2, FontWeight.Normal)

        // Page title — bold, fixed size (not scaled).
        val pageTitle: TextStyle @Composable get() = fixed(26f, FontWeight.Bold)

        // ALL-CAPS label — metric label + caps tracking.
        val capsLabel: TextStyle @Composable get() = metricLabel.copy(letterSpacing = Control.capsTracking.sp)

        // Section header — caption2 + bold + section tracking.
        val sectionLabel: TextStyle @Composable get() =
            caption2.copy(fontWeight = FontWeight.Bold, letterSpacing = Control.sectionTracking.sp)

        // Metric band label — caption + bold + band tracking.
        val bandLabel: TextStyle @Composable get() =
            caption.copy(fontWeight = FontWeight.Bold, letterSpacing = Control.bandTracking.sp)

        // Fixed button label sizes (not scaled).
        val buttonSmall:   TextStyle @Composable get() = fixed(13f)
        val buttonRegular: TextStyle @Composable get() = fixed(15f)
        /**
         * Same size as body, but fixed rather than scaled.
         */
        val buttonBig:     TextStyle @Composable get() = fixed(17f)
        // Small bold tag label, fixed size.
        val tagLabel:      TextStyle @Composable get() = fixed(11f, FontWeight.Bold)

        // Point sizes and their matching leading values.
        object Points {
            const val largeTitle = 34f; const val title = 28f; const val title2 = 22f; const val title3 = 20f
            const val headline = 17f; const val body = 17f; const val callout = 16f
            const val subheadline = 15f; const val footnote = 13f; const val caption = 12f; const val caption2 = 11f
        }
        /**
         * Each value is the line height for the same-named entry in Points, read together in the
         * getters above, so change both as a pair; for example, body is 17 with 22 leading,
         * leaving 5 between lines.
         */
        object Leading {
            const val largeTitle = 41f; const val title = 34f; const val title2 = 28f; const val title3 = 25f
            const val headline = 22f; const val body = 22f; const val callout = 21f
            const val subheadline = 20f; const val footnote = 18f; const val caption = 16f; const val caption2 = 13f
        }
    }
}
