package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object AppTheme {
    /** Sizing, washes and tracking for the app's controls. */
    object Control {
        val sliderHeight: Dp
        val openStepWash: Float
        val groupBarWash: Float
        val planGroupWash: Float
        val liveCurrentRule: Dp
        val liveHeading: Dp
        val heroPairTenth: Dp
        val metricValueHeroTenth: Dp
        val statusDot: Dp
        val restRowOpacity: Float
        val meWash: Float
        val factWash: Float
        val bandTracking: Float
        val dataTracking: Float
        val hierarchicalSecondary: Float
        val capsTracking: Float
        val sectionTracking: Float
        val badgeTracking: Float
        val badgeInsetV: Dp
        val hintWash: Float
        val stopWash: Float
        val resumeHintWash: Float
        val noticeWash: Float
        val dialValueSlot: Dp
        val iconSlot: Dp
        val tabGlyph: Dp
        val tabRail: Dp
        val tabRailTile: Dp
        val cornerControlMargin: Dp
        val pageMaxWidth: Dp
        val navBar: Dp
        val sheetTopGap: Dp
        val toolbarSlab: Dp
        val toolbarWord: Dp
        val toolbarSlabInset: Dp
        val toolbarGlyph: Float
        val toolbarPressScale: Float
        val toolbarPressTint: Float
        val toolbarPressSeconds: Float
        val glyphInk: Float
        val heroGlyphInk: Float
        val tileGlyphInk: Float
        val glyphMargin: Float
        val glyphStemRegular: Float
        val glyphStemBold: Float
        val chipOnWash: Float
        val chipOffWash: Float
        val switchWidth: Dp
        val switchHeight: Dp
        val toggleInset: Dp
        val progressView: Dp
        val numberBadge: Dp
        val numberBadgeRing: Dp
        val iconDisc: Dp
        val iconDiscWash: Float
        val boardRankColumn: Dp
        val clubRowStrip: Dp
        val clubFigureColumn: Dp
        val clubPlaceColumn: Dp
        val workoutRowStrip: Dp
        val workoutRowStripGap: Dp
        val headerStrip: Dp
        val rowHighlightRule: Dp
        val turnoutPipWidth: Dp
        val turnoutPipHeight: Dp
        val menuRowMin: Dp
        val menuHeadTop: Dp
        val menuIconTile: Dp
        val boardGapBar: Dp
        val pulseWeekLabel: Dp
        val onboardingIllustration: Dp
        val onboardingRamp: Dp
        val onboardingGlyph: Dp
        val onboardingGlyphWash: Float
        val onboardingDot: Dp
        val onboardingDotActive: Dp
        val onboardingSkipDim: Float
        val actionRowHeight: Dp
        val swatchRing: Dp
        val swatchRingOutset: Dp
        val topListWatts: Dp
        val topListTime: Dp
        val topListMeters: Dp
        val countBadge: Dp
        val comparePairEdge: Dp
        val compareSwatchWidth: Dp
        val compareSwatchHeightSmall: Dp
        val compareHeadValue: Dp
        val compareHeadLabelRow: Dp
        val compareHeroValue: Dp
        val compareStripHeight: Dp
        val raceReadoutHeight: Dp
        val raceLabelRow: Dp
        val panelWash: Float
        val scrubDash: FloatArray
        val legendSwatchWidth: Dp
        val repNumberColumn: Dp
        val repValueColumn: Dp
        val repDeltaColumn: Dp
        val repRowHeight: Dp
        val repHeaderHeight: Dp
        val repBarHeight: Dp
        val repBarTrack: Dp
        val repBarFullShare: Float
        val sessionHeroValue: Dp
        val sessionHeroGap: Dp
        val sessionStatValue: Dp
        val splitRowHeight: Dp
        val headSwitchWidth: Dp
        val headSwitchHeight: Dp
        val headSwitchInset: Dp
        val headSwitchKnobShadow: Float
        val scrubDot: Float
    }

    /** The ground a control sits on; picks the matching fill and step colours from [Palette]. */
    enum class ControlGround {
        Background,
        Card;

        /**
         * A composable getter, so it can only be read during composition; both exhaustive whens
         * must gain a branch when a ground is added.
         */
        val fill: Long
            @Composable get() =
                when (this) {
                    Background -> Palette.background
                    Card -> Palette.card
                }

        /**
         * Pairs each ground with its own step colour: a Background ground takes surface, a Card
         * ground takes surfaceRaised.
         */
        val step: Long
            @Composable get() =
                when (this) {
                    Background -> Palette.surface
                    Card -> Palette.surfaceRaised
                }
    }

    /**
     * The first three heights climb in even 8dp steps (30, 38, 46); primary sits 6dp above lg, and
     * tap falls between sm and md rather than on that ramp.
     */
    object ControlHeight {
        val sm = 30.dp
        val md = 38.dp
        val lg = 46.dp
        val primary = 52.dp
        val tap = 36.dp
    }

    object Dock {
        val height = 56.dp
        val dot = 9.dp
        val dotHalo = 3.dp
    }

    /** Shadow recipes: [surfaceRadius]/[surfaceY] for content surfaces, the `go` values for the go control. */
    object Elevation {
        val surfaceRadius = 2.dp
        val surfaceY = 1.dp
        val surfaceOpacity = 0.06f
        /**
         * The go shadow is about six times the surface shadow in both radius (12dp against 2dp)
         * and drop (6dp against 1dp).
         */
        val goRadius = 12.dp
        val goY = 6.dp
        val goHighlight = 0.28f
        val goShade = 0.18f
        /**
         * Light and dark appearances take separate shadow opacities, with dark the stronger (0.28
         * against 0.22).
         */
        val goOpacityLight = 0.22f
        val goOpacityDark = 0.28f
    }

    /** An empty state's sizes — the hero disc, its wash, and the hero and compact glyph styles. */
    object EmptyState {
        /**
         * The hero glyph and its wash are laid on this disc; the compact glyph (32) is 8 smaller
         * than the hero glyph (40).
         */
        val heroDisc = 96.dp
        val heroWash = 0.15f
        /**
         * Built anew on every read and only readable from composition, because the getter is
         * composable.
         */
        val heroGlyph: TextStyle
            @Composable get() =
                TextStyle(
                    fontSize = fixedSp(40f),
                )
        val compactGlyph: TextStyle
            @Composable get() =
                TextStyle(
                    fontSize = fixedSp(32f),
                )
    }
}
