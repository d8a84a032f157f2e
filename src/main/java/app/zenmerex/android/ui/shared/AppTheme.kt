/*
 * Holds the app's design values as nested singleton objects: dp sizes, alpha and scale fractions,
 * tracking amounts, colours and text styles that screens read by name. Plain vals are computed
 * once, when their object first loads. Members with @Composable getters are recomputed on every
 * read, so colours can be picked through adaptive and pixel sizes through LocalDensity. Many
 * members are aliases of others (Palette.border goes through separator to hairline, Spacing.sp3 is
 * sm), so changing the base value moves every alias with it. Text styles are built by Typography's
 * private fixed and scaled helpers, which differ in whether the font size goes through fixedSp or
 * scaledSp.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The design system.
 */
object AppTheme {

    /** Sizing, washes and tracking for the app's controls. */
    object Control {
        // Sizing.
        val alertWidth = 320.dp

        /**
         * 44dp is repeated as a literal in navBar, toolbarWord, planGutter, slabCountMinWidth and
         * splitRowHeight, and none of them refer to this field, so resizing it leaves those
         * untouched.
         */
        val iconButton = 44.dp

        /**
         * The horizontal inset pairs with chipInsetV (2dp) or chipInsetVTall (3dp), giving a 7 by
         * 2 or a 7 by 3 capsule padding.
         */
        val chipInsetH = 7.dp

        // Capsule paddings.

        val chipInsetV = 2.dp
        val chipInsetVTall = 3.dp
        val compactPickerHeight = 34.dp

        val tagInsetH = 8.dp
        val tagInsetV = 4.dp
        /**
         * Tracking values in this object are bare floats with no unit. Typography turns
         * capsTracking, sectionTracking and bandTracking into letter spacing with .sp, and this
         * value carries the same 1.2 as capsTracking without being linked to it.
         */
        val tagTracking = 1.2f

        // Alpha values.
        val valueWash = 0.055f

        /**
         * Fractions from here down to pressRowDepthDark are plain Float values between 0 and 1,
         * not colours; each caller applies them to a colour or a size of its own.
         */
        val insertionBorder = 0.18f

        /**
         * The same FloatArray instance is handed to every reader, so it must be treated as
         * read-only: writing into it would change the pattern everywhere it is read. The 4f, 4f
         * pair gives equal on and off lengths.
         */
        val insertionDash = floatArrayOf(4f, 4f)
        val disabledOpacity = 0.38f

        val pressMenuDrop = 2.dp

        // Tap press reaction.
        val pressSeconds = 0.10f
        /**
         * Scales below 1 shrink the pressed element: at 0.95 a 44dp iconButton is drawn at 41.8dp,
         * and at pressGlyphScale 0.88 a 25dp tabGlyph comes out at 22dp.
         */
        val pressScale = 0.95f
        val pressGlyphScale = 0.88f
        val pressGlyphFade = 0.60f
        val pressCellFade = 0.72f
        /**
         * Each depth comes as a light and a Dark pair, and the dark one is about twice as strong
         * (0.10 against 0.20 for rows, 0.10 against 0.22 for tiles). Nothing here picks between
         * them, so the caller must choose by mode.
         */
        val pressRowDepth = 0.10f
        val pressRowDepthDark = 0.20f
        val pressTileDepth = 0.10f
        val pressTileDepthDark = 0.22f

        // identity chip on own records.
        val ownerMark = 20.dp

        // Disclosure line height.
        val moreInfoHeight = 48.dp

        // Records section: fixed name column and standing label.
        val recordNameColumn = 104.dp

        /**
         * A fixed 52dp label width, beside the 104dp recordNameColumn, keeps these two columns
         * aligned from row to row regardless of text length.
         */
        val standingLabel = 52.dp
        val rowHighlightWash = 0.08f

        // the accent shade when the primary is pressed.
        val primaryPressShade = 0.18f

        // Segmented pill metrics.
        val segInset = 4.dp
        /**
         * The full pill is 32dp and the mini pill is 28dp. segPillSeconds (0.15) is longer than
         * pressSeconds (0.10).
         */
        val segPillHeight = 32.dp
        val segMiniHeight = 28.dp
        val segPillSeconds = 0.15f
        val pressedOpacity = 0.86f

        // Bracket marks and the workout plan diagram metrics.
        val bracketWidth = 2.dp
        /**
         * The plan values are fixed dp, so a plan row is 46dp high whatever its text;
         * planTargetMin and planAmountMin are lower bounds rather than exact widths.
         */
        val bracketDot = 9.dp
        val planGutter = 44.dp
        val planTargetMin = 86.dp
        val planRowHeight = 46.dp
        val planAmountMin = 52.dp
        val planChipWidth = 6.dp
        val planChipHeight = 18.dp
        val planChipRadius = 3.dp
        val planRowLeading = 8.dp

        // Hatch ink and ground opacities, and the ink block shape.
        val hatchInk = 0.95f
        /**
         * hatchInk (0.95) and hatchGround (0.22) are opacities for the two layers of a hatch; they
         * are separate from Palette.bandHatch, which only supplies the hue.
         */
        val hatchGround = 0.22f
        val inkBlockRadius = 3.dp
        val inkBlockRestHeight = 4.dp

        // The history log rhythm.
        val logRowHeight = 56.dp
        /**
         * A 24dp band inside a 56dp row leaves 32dp of row height outside the band.
         */
        val logBandWidth = 4.dp
        val logBandHeight = 24.dp

        /**
         * Minimum width only; the slab may grow wider than 44dp, while slabCountHeight below fixes
         * its height at 26dp.
         */
        val slabCountMinWidth = 44.dp

        // the set-count slabs.
        val slabCountHeight = 26.dp
        val slabRadius = 7.dp

        // Slider metrics.
        val sliderThumb = 22.dp
        /**
         * Two thumb specs exist: a round 22dp size and a 36 by 24 one. The 24dp thumb is taller
         * than the 6dp track, so the thumb overhangs it.
         */
        val sliderThumbWidth = 36.dp
        val sliderThumbHeight = 24.dp
        val sliderTrackHeight = 6.dp
        val sliderHeight = 32.dp
        /**
         * At 0.020 this is the faintest wash in the object, well under valueWash (0.055) and
         * groupBarWash (0.07).
         */
        val openStepWash = 0.020f

        val groupBarWash = 0.07f
        val planGroupWash = 0.035f
        val liveCurrentRule = 5.dp
        /**
         * Although these are typed as dp, Typography reads liveHeading.value, heroPairTenth.value
         * and metricValueHeroTenth.value as font sizes. So 15.dp becomes a 15 fixedSp heading, and
         * changing any of them resizes text rather than layout.
         */
        val liveHeading = 15.dp
        val heroPairTenth = 14.dp

        val metricValueHeroTenth = 17.dp
        val statusDot = 8.dp

        /**
         * Opacities for the whole row or for fills; meWash and factWash are separate washes at
         * 0.16 and 0.10.
         */
        val restRowOpacity = 0.62f
        val meWash = 0.16f
        val factWash = 0.10f
        val bandTracking = 0.75f

        val dataTracking = 0.5f
        /**
         * A fraction for secondary content, slightly under the 0.55 used by onboardingSkipDim.
         */
        val hierarchicalSecondary = 0.54f

        /**
         * capsTracking feeds Typography.capsLabel and sectionTracking feeds
         * Typography.sectionLabel, each through .sp, so 1.76 becomes 1.76sp of letter spacing.
         */
        val capsTracking = 1.2f
        val sectionTracking = 1.76f
        val badgeTracking = 0.8f
        val badgeInsetV = 3.dp
        val hintWash = 0.08f
        val stopWash = 0.16f
        val resumeHintWash = 0.14f
        val noticeWash = 0.12f
        val dialValueSlot = 64.dp
        val iconSlot = 34.dp
        val tabGlyph = 25.dp
        /**
         * A 62dp rail holding a 54dp tile leaves 8dp, or 4dp on each side if the tile is centred.
         */
        val tabRail = 62.dp
        val tabRailTile = 54.dp

        val cornerControlMargin = 40.dp
        /**
         * An upper bound on page width; narrower screens stay below it.
         */
        val pageMaxWidth = 840.dp

        val navBar = 44.dp
        val sheetTopGap = 10.dp
        val toolbarSlab = 40.dp

        /**
         * toolbarWord (44dp) is wider than toolbarSlab (40dp), and toolbarSlabInset is the 18dp
         * inset inside the slab.
         */
        val toolbarWord = 44.dp

        val toolbarSlabInset = 18.dp
        /**
         * Unlike its neighbours this is a bare Float with no dp or sp unit, so whoever reads it
         * chooses the unit.
         */
        val toolbarGlyph = 15f
        val toolbarPressScale = 0.92f

        val toolbarPressTint = 0.08f

        val toolbarPressSeconds = 0.10f
        /**
         * Glyph ink levels rise from 0.875 through heroGlyphInk 0.95 to full strength for tiles at
         * 1.0.
         */
        val glyphInk = 0.875f

        val heroGlyphInk = 0.95f
        val tileGlyphInk = 1.0f

        /**
         * These are unitless ratios, not dp. A glyph drawn at some size takes its margin and
         * stroke widths as these fractions of that size, with the bold stem at 0.15 against 0.0833
         * for regular.
         */
        val glyphMargin = 0.08f
        val glyphStemRegular = 0.0833f
        val glyphStemBold = 0.15f

        val chipOnWash = 0.14f
        val chipOffWash = 0.10f
        /**
         * The switch is 46 by 28dp, and toggleInset gives the 2dp gap between the knob and the
         * track edge.
         */
        val switchWidth = 46.dp

        val switchHeight = 28.dp
        val toggleInset = 2.dp
        val progressView = 20.dp
        val numberBadge = 24.dp
        /**
         * A 1.5dp ring around the 24dp number badge adds 3dp to its outer width if it is drawn
         * outside the badge.
         */
        val numberBadgeRing = 1.5.dp
        val iconDisc = 36.dp
        val iconDiscWash = 0.18f
        val boardRankColumn = 22.dp
        /**
         * Club rows use a 200dp strip with fixed 96dp figure and 18dp place columns.
         */
        val clubRowStrip = 200.dp
        val clubFigureColumn = 96.dp
        val clubPlaceColumn = 18.dp
        val workoutRowStrip = 10.dp
        val workoutRowStripGap = 3.dp
        val headerStrip = 12.dp
        val rowHighlightRule = 4.dp
        val turnoutPipWidth = 12.dp
        val turnoutPipHeight = 8.dp
        /**
         * menuRowMin is a minimum row height, while menuIconTile fixes the icon tile at 28dp.
         */
        val menuRowMin = 48.dp
        val menuHeadTop = 18.dp
        val menuIconTile = 28.dp
        val boardGapBar = 6.dp

        /**
         * A fixed 52dp label width, the same as standingLabel and actionRowHeight, but defined
         * separately.
         */
        val pulseWeekLabel = 52.dp
        val onboardingIllustration = 190.dp
        val onboardingRamp = 18.dp

        val onboardingGlyph = 92.dp
        val onboardingGlyphWash = 0.12f

        /**
         * The active dot is 18dp against 6dp for the others, so it is three times as wide.
         */
        val onboardingDot = 6.dp

        val onboardingDotActive = 18.dp
        val onboardingSkipDim = 0.55f

        val actionRowHeight = 52.dp
        val swatchRing = 2.dp

        val swatchRingOutset = 3.dp
        /**
         * Fixed column widths in a top list: 50 + 64 + 76 = 190dp before any gaps.
         */
        val topListWatts = 50.dp

        val topListTime = 64.dp
        val topListMeters = 76.dp
        val countBadge = 22.dp
        val comparePairEdge = 3.dp

        /**
         * The small compare swatch is 10 by 3dp. Chart.compareSwatchHeight is also 3dp, but the
         * two are not linked.
         */
        val compareSwatchWidth = 10.dp
        val compareSwatchHeightSmall = 3.dp

        val compareHeadValue = 28.dp
        val compareHeadLabelRow = 19.dp
        val compareHeroValue = 72.dp
        val compareStripHeight = 11.dp

        /**
         * The readout is 40dp high above a 16dp label row.
         */
        val raceReadoutHeight = 40.dp

        val raceLabelRow = 16.dp
        val panelWash = 0.035f

        /**
         * This is a second shared mutable dash array, with on and off lengths of 3 and 4, and it
         * needs the same read-only handling as insertionDash.
         */
        val scrubDash = floatArrayOf(3f, 4f)
        val legendSwatchWidth = 14.dp

        /**
         * The three rep columns add up to 26 + 56 + 36 = 118dp of fixed width per row.
         */
        val repNumberColumn = 26.dp
        val repValueColumn = 56.dp
        val repDeltaColumn = 36.dp

        val repRowHeight = 42.dp
        val repHeaderHeight = 34.dp
        val repBarHeight = 6.dp
        val repBarTrack = 20.dp
        /**
         * A fraction of the available width. At 0.58, a full bar in a 200dp space would span
         * 116dp.
         */
        val repBarFullShare = 0.58f

        /**
         * The session hero value is 34dp with a 22dp gap; sessionStatValue is also 22dp but is a
         * separate value.
         */
        val sessionHeroValue = 34.dp

        val sessionHeroGap = 22.dp

        val sessionStatValue = 22.dp
        val splitRowHeight = 44.dp
        val headSwitchWidth = 34.dp
        /**
         * The head switch is 34 by 20dp with a 2dp knob inset, smaller than the 46 by 28dp main
         * switch.
         */
        val headSwitchHeight = 20.dp

        val headSwitchInset = 2.dp
        /**
         * An opacity for the knob's shadow, not a size.
         */
        val headSwitchKnobShadow = 0.30f

        // the scrub hint dot.
        val scrubDot = 44f
    }

    /**
     * Chart metrics mix dp sizes, Float opacities, an Int count and Double domain values, and
     * callers must match each type. hitSize borrows ControlHeight.tap (36dp), so resizing tap
     * targets also resizes chart hit areas.
     */
    object Chart {
        val plotHeight = 88.dp
        val topInset = 22.dp
        val axisGap = 14.dp
        val dotRadius = 4.dp
        val bestDotRadius = 5.dp
        val ringWidth = 2.dp
        val selectedRingWidth = 2.dp
        val selectedRingGap = 3.dp
        /**
         * An Int count of grid lines, not a size.
         */
        val gridLines = 2
        val tickGutter = 34.dp
        /**
         * scalePad is a Float, while sessionDomainPad and compareDomainPad below are a Double
         * (0.2) and a Float (0.1), so the paddings are not interchangeable without conversion.
         */
        val scalePad = 0.35f
        val labelOffset = 15.dp
        val hitSize = ControlHeight.tap
        val comparePaneHeight = 150.dp
        val compareSecondPaneHeight = 80.dp
        val compareAverageWidth = 2.4.dp
        val compareStrokeWidth = 1.4.dp
        val compareStrokeOpacity = 0.22f
        val compareSwatchHeight = 3.dp
        /**
         * A bare Float (42.0) like Control.scrubDot (44f), with no unit attached.
         */
        val compareCrosshairDot = 42.0f
        val compareDomainPad = 0.1f
        val compareBestWidth = 2.0.dp
        val compareThisWidth = 2.5.dp
        val compareGlowWidth = 6.dp
        val compareGlowOpacity = 0.3f
        val compareGlowBlur = 3.dp
        val compareWedgeOpacity = 0.06f
        val dotRing = 1.dp
        val sessionLeadPane = 100.dp
        val sessionPane = 64.dp
        val workBandTint = 0.1f
        val traceWidth = 2.dp
        val gridWidth = 1.dp
        val averageRuleOpacity = 0.45f
        val splitRuleOpacity = 0.5f
        val splitAverageWidth = 1.5.dp
        val scrubRuleOpacity = 0.35f
        val freeTraceOpacity = 0.45f
        /**
         * These Doubles give the numeric domain for session charts. The pace and power floors (4.0
         * and 20.0) are lower limits that the domain is not meant to shrink below.
         */
        val sessionDomainPad = 0.2
        val domainTrim = 0.01
        val paceDomainFloor = 4.0
        val powerDomainFloor = 20.0
        /**
         * Trace break thresholds are in seconds per their names: 5 for ordinary traces and 20 for
         * heart-rate traces.
         */
        val traceBreakSeconds = 5.0
        val hrTraceBreakSeconds = 20.0
        val scrubSlop = 12.dp
        val zoomMask = 0.45f
        val stripHandleWidth = 10.dp
        val stripHandleHeight = 24.dp
        val zoomWindowBorder = 2.dp
        /**
         * minZoomSeconds and zoomTickStep are both 30.0, so at the narrowest zoom one tick step
         * spans the whole window (30 / 30 = 1).
         */
        val minZoomSeconds = 30.0
        val zoomHatch = 0.1f
        val zoomTickStep = 30.0
        val attemptRepBarHeight = 22.dp
        val repBarDim = 0.55f
    }

    /**
     * Ring sizes in dp plus gloss stops as fractions; glossMidStop (0.38) lies between glossNear
     * (0.34) and glossReach (0.55).
     */
    object ClubPic {
        val paperRing = 2.dp
        val colourRing = 1.5.dp
        val colourRingBleed = 3.dp
        val glossNear = 0.34f
        val glossMid = 0.08f
        val glossMidStop = 0.38f
        val glossReach = 0.55f
    }

    object Card {
        val width = 360.dp
        val ground = Color(0xFF09070F)
        val ink = Color(0xFFF3F6FF)
        /**
         * mutedAlpha 0.6 matches the 0x99 alpha byte of Palette.inkMuted (153/255 = 0.6), and
         * faintAlpha 0.42 is close to inkFaint's 0x6B (107/255, about 0.42). They are repeated
         * here rather than shared, so each must be changed by hand.
         */
        val mutedAlpha = 0.6f
        val faintAlpha = 0.42f
        val hairAlpha = 0.06f
        val rowWashAlpha = 0.04f
        /**
         * Derived once at object load from ink and the alphas above: muted is ink at 60% opacity,
         * faint at 42%, rowWash at 4%.
         */
        val muted = ink.copy(alpha = mutedAlpha)
        val faint = ink.copy(alpha = faintAlpha)
        /**
         * hair is built from white rather than ink, so it is pure white at 6%. ruleInk below is
         * also white, at a literal 0.15.
         */
        val hair = Color.White.copy(alpha = hairAlpha)
        val rowWash = ink.copy(alpha = rowWashAlpha)
        val iconSize = 40.dp
        val iconRadius = 9.dp
        val markHeight = 58.dp
        val ruleInk = Color.White.copy(alpha = 0.15f)

        /** Shares the ground's washes. */
        val washes: List<Ground.Wash>
            get() = Ground.washes
    }

    /**
     * A single wash fraction for avatars, 0.14.
     */
    object Avatar {
        val wash = 0.14f
    }

    /**
     * Bar sizes: a 14dp bar with a 2dp inset and 1dp segment gaps (1.5dp when live).
     * liveAheadOpacity (0.42) is above aheadOpacity (0.32).
     */
    object Bar {
        val height = 14.dp
        val chipBaselineHang = 3.dp
        val inset = 2.dp
        val gap = 1.dp
        val liveGap = 1.5.dp
        val segmentRadius = 2.dp
        val channelRadius = 4.dp
        val highlight = 1.dp
        val aheadOpacity = 0.32f
        val minimumSegment = 1.dp
        val markerWidth = 2.dp
        val markerOverhang = 3.dp
        val markerRing = 1.5.dp
        val hatchStripe = 2.dp
        val hatchPeriod = 5.dp
        val stripHeight = 10.dp
        val liveStripHeight = 8.dp
        val liveAheadOpacity = 0.42f
        val glowRadius = 5.dp
        val glowOpacity = 0.53f
    }

    /**
     * tap (36dp) sits between sm (30) and md (38), and Chart.hitSize reads it directly.
     */
    object ControlHeight {
        val sm = 30.dp
        val md = 38.dp
        val lg = 46.dp
        val primary = 52.dp
        val tap = 36.dp
    }

    object AppChrome {
        /** Metrics not grouped elsewhere: tile strokes, spinner sizes, the hero motif, spacers
         * and gauge geometry. */
        val HeroDisc = 92.dp
        val HeroInk = 0.07f
        /**
         * HeroRingOuter (0.6) and HeroRingInner (1.15) are unitless multipliers, unlike the dp
         * sizes around them.
         */
        val HeroRingOuter = 0.6f
        val HeroRingInner = 1.15f
        val HeroRingOpacity = 0.05f
        val HeroBackdropRadius = 64.dp
        val HeroBackdropBlur = 34.dp
        val HeroBackdropOpacity = 0.07f
        val ContentBottomInset = 28.dp
        /**
         * CardRule is a 1dp line, and CardRuleShadow is its 0.05 opacity.
         */
        val CardRule = 1.dp
        val CardRuleShadow = 0.05f
        val IconTile = 48.dp
        val IconTileRadius = 13.dp
        val Spinner = 6.dp
        val SpinnerStroke = 2.5.dp
        val StatusGlyph = 34.dp
        val ChartGlyph = 36.dp
        val EmptyGlyph = 28.dp
        val StartingGlyph = 24.dp
        val PressLabel = 200
        val PressStep = 1.dp
        val InfoGlyph = 13.dp
        val InfoGlyphAlpha = 0.4f
        val SmallSpacer = 3.dp
        val Gauge = 96.dp
        val GaugeLineWidth = 9.dp
        val GaugeLabelScale = 0.24f
        val ProgressWidth = 240.dp
        val ProgressHeight = 18.dp
    }

    object Icon {
        val PastStripeTint = 0.62f
    }

    /**
     * Plain Doubles with no unit attached.
     */
    object LongArc {
        val InReach = 180.0
        val OutReach = 45.0
        val NeutralRound = 10.0
    }

    object Shadow {
        /** Chart tooltip shadow (active, pinned). */
        val PopoverOpacityActive = 0.14f
        val PopoverRadiusActive = 14.dp
        val PopoverOpacityPinned = 0.12f
        val PopoverRadiusPinned = 12.dp
        val PopoverOffsetY = 4.dp
        val PopoverOffsetYPinned = 5.dp

        /** Data-surface fills + zone overlays (opacity only, no radius/offset). */
        val TileWash = 0.08f
        val TopFade = 0.2f
        val ContentWash = 0.03f
        val ChartTile = 0.1f
        val ZoneEdge = 0.26f
        val ZoneFill = 0.04f
    }

    /**
     * Max is a Double (2.0), while the widths and point radii below are dp, with best points at
     * 2.9dp against 2.3dp for normal ones.
     */
    object Spark {
        /** The home-tile workload sparkline. */
        val Max = 2.0
        val LineWidth = 1.8.dp
        val PointNormal = 2.3.dp
        val PointBest = 2.9.dp
        val SessionLineWidth = 2.5.dp
    }

    object TileShadow {
        val TileOffsetY = 8.dp
    }

    /** The ground a control sits on; picks the matching fill and step colours from [Palette]. */
    enum class ControlGround {
        Shelf,
        Glass;

        /**
         * Recomputed on each read. Shelf resolves through Palette.background to ground, and Glass
         * through Palette.card to surface.
         */
        val fill: Color
            @Composable get() =
                when (this) {
                    Shelf -> Palette.background
                    Glass -> Palette.card
                }

        /**
         * Pairs each ground with its own step colour: a Shelf ground takes surface, a Glass
         * ground takes surfaceRaised.
         */
        val step: Color
            /**
             * Glass's fill and Shelf's step both end at Palette.surface, so a step on a Shelf
             * ground is drawn in the same colour as a Glass fill.
             */
            @Composable get() =
                when (this) {
                    Shelf -> Palette.surface
                    Glass -> Palette.surfaceRaised
                }
    }

    /**
     * The dock is 56dp tall, with a 9dp dot and a 3dp halo.
     */
    object Dock {
        val height = 56.dp
        val dot = 9.dp
        val dotHalo = 3.dp
    }

    /** Shadow recipes: [surfaceRadius]/[surfaceY] for content surfaces, the `go` values for the go control. */
    object Elevation {
        /**
         * Content surfaces get a small 2dp radius and 1dp offset shadow at 0.06. The go control
         * uses separate light (0.22) and dark (0.28) opacities, and the caller chooses between
         * them.
         */
        val surfaceRadius = 2.dp
        val surfaceY = 1.dp
        val surfaceOpacity = 0.06f
        val goRadius = 12.dp
        val goY = 6.dp
        val goHighlight = 0.28f
        val goShade = 0.18f
        val goOpacityLight = 0.22f
        val goOpacityDark = 0.28f
    }

    /** An empty state's sizes — the hero disc, its wash, and the hero and compact glyph styles. */
    object EmptyState {
        val heroDisc = 96.dp
        val heroWash = 0.15f
        val heroGlyph: TextStyle
            /**
             * Both glyph styles set only fontSize through fixedSp. Weight, family and line height
             * are left unspecified, so they come from whatever style these are merged with.
             */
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

    object Laps {
        val chipWidth = 5.dp
        /**
         * A fraction of height: 1f / 3f is about 0.333, a third of the way down.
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
         * Computed once from other tokens: 14 + Spacing.micro 4 + chip 3 = 21dp. It changes when
         * Spacing.micro changes, but only when this object first loads.
         */
        val leader = index + Spacing.micro + chip
        val chipHeight = 15.dp
    }

    object LapCard {
        val accentBarWidth = 3.dp
        /**
         * The accent bar is 3 by 14dp with a 1.5dp radius, half its width, so its ends are fully
         * rounded.
         */
        val accentBarHeight = 14.dp
        val accentBarRadius = 1.5.dp
        val progressBar = 3.dp
        val projectionLift = 2.dp
    }

    object LiveControls {
        /**
         * Live control sizes: a 46dp icon, 56dp side width and 50dp stop height.
         */
        val icon = 46.dp
        val sideWidth = 56.dp
        val stopHeight = 50.dp
    }

    object MetricCell {
        val height = 76.dp
        val labelLine = 12.dp
        val subLine = 22.dp
        /**
         * Unitless ratios for column widths: the lead column's 1.3 is wider than the last column's
         * 0.9.
         */
        val leadColumnShare = 1.3f
        val lastColumnShare = 0.9f
    }

    object MinScale {
        /**
         * Each value is a fraction of full size: 0.50 is half, and 0.70 for slabValue allows less
         * shrinking than the others.
         */
        val metricValue = 0.50f
        val statValue = 0.6f
        val slabValue = 0.70f
        val initials = 0.5f
        val sessionHero = 0.6f
        val sessionMetric = 0.5f
    }

    // Named colours and adaptive colour roles. Adaptive roles pick between a
    // light-mode and a dark-mode ARGB value through `adaptive`.
    object Palette {
        // Semantic — set once, read by role.
        val work: Color @Composable get() = bandOrange
        /**
         * rest uses the same two values as compareBest, and its dark value is the same colour as
         * the fixed restWash.
         */
        val rest: Color @Composable get() = adaptive(light = 0xFF0891B2, dark = 0xFF22D3EE)
        val heart: Color @Composable get() = adaptive(light = 0xFFDC2F4B, dark = 0xFFFF5A6E)
        /**
         * power goes through textPrimary to ink, so it changes whenever ink changes.
         */
        val power: Color @Composable get() = textPrimary
        val live: Color @Composable get() = adaptive(light = 0xFF34C759, dark = 0xFF30D158)
        val accent: Color @Composable get() = adaptive(light = 0xFF6D28D9, dark = 0xFFB07CFF)
        /**
         * onAccent is plain white in light mode and a near-black fixed colour in dark mode.
         */
        val onAccent: Color @Composable get() = adaptive(light = Color.White, dark = Color(0xFF12141A))
        // Structural (adaptive surface/border ink).
        val ground: Color @Composable get() = adaptive(light = 0xFFF7F7F8, dark = 0xFF09070F)
        /**
         * ink is the base for textPrimary, power, placeholderDash and, through textPrimary, the
         * Unplaceable and Hatched branches of bandLabelInk.
         */
        val ink: Color @Composable get() = adaptive(light = 0xFF16181D, dark = 0xFFF3F6FF)
        /**
         * The dark surface has alpha 0x09 (9/255, about 3.5%), so it is a faint white overlay on
         * whatever lies beneath; surfaceOpaque and surfaceRaisedOpaque give a solid dark fill
         * instead.
         */
        val surface: Color @Composable get() = adaptive(light = 0xFFFFFFFF, dark = 0x09FFFFFFL)
        val containerBorder: Color @Composable get() = adaptive(light = 0x1C16181DL, dark = 0x17FFFFFFL)
        val hairline: Color @Composable get() = adaptive(light = 0x0F16181DL, dark = 0x0FFFFFFFL)
        // Status.
        val success: Color @Composable get() = adaptive(light = 0xFF16A34A, dark = 0xFF4ADE80)
        /**
         * A faint track tint: 0x0D (about 5%) of ink in light mode and 0x14 (about 8%) of white in
         * dark mode.
         */
        val track: Color @Composable get() = adaptive(light = 0x0D16181DL, dark = 0x14FFFFFFL)
        val diffGood: Color @Composable get() = adaptive(light = 0xFF0D8033, dark = 0xFF6BE680)
        val diffBad: Color @Composable get() = adaptive(light = 0xFFC81E1E, dark = 0xFFFF7A6E)
        /**
         * error and danger are separate adaptive reds, so changing one does not change the other.
         */
        val error: Color @Composable get() = adaptive(light = 0xFFFF373C, dark = 0xFFFF4244)
        val warning: Color @Composable get() = adaptive(light = 0xFFD97706, dark = 0xFFFBBF24)
        // Fixed.
        val barMarker: Color = Color.White
        val sliderKnob: Color = Color.White
        val comparisonBaseline = Color(0xFFE3E8ED)
        val heartDim = Color(0xFFB84D66)

        // Dock and banner colors, fixed regardless of theme.
        val onGo = Color(0xFFFFFFFF)
        /**
         * nearBlack is the ink that bandLabelInk uses on the green, lime and orange fills.
         */
        val nearBlack = Color(0xFF0A0D12)
        val bannerReady = Color(0xFF33EB73)
        val bannerWorking = Color(0xFFFFCC00)


        /**
         * Positional arguments follow the light-then-dark order noted on go and goDeep below.
         */
        val menuBand: Color
            @Composable get() = adaptive(0xFFFFFFFF, 0x09F3F6FF)
        val menuTile: Color
            @Composable get() = adaptive(0x1216181D, 0x12F3F6FF)

        /**
         * A plain val, so it stays the same in both modes, unlike rest.
         */
        val restWash = Color(0xFF22D3EE)

        /**
         * An alias: background is ground. ControlGround.Shelf reads it through fill.
         */
        val background: Color
            @Composable get() = ground

        // Content drawn on an ink-filled surface uses the ground colour.
        val onInk: Color
            @Composable get() = ground
        /**
         * card is surface and cardInner is surfaceRaised; ControlGround.Glass reads both.
         */
        val card: Color
            @Composable get() = surface
        val cardInner: Color
            @Composable get() = surfaceRaised

        /**
         * The same two values as surfaceRaisedOpaque, defined separately.
         */
        val surfaceOpaque: Color
            @Composable get() = adaptive(0xFFFFFFFF, 0xFF13111E)

        /**
         * border resolves through separator to hairline. hairlineWash further down holds the same
         * ARGB pair but is not linked, so editing one leaves the other unchanged.
         */
        val separator: Color
            @Composable get() = hairline
        val border: Color
            @Composable get() = separator

        /**
         * The divider is stronger than hairline, with alpha 0x33 (20%) in light mode and 0x66
         * (40%) in dark mode.
         */
        val divider: Color
            @Composable get() = adaptive(0x333C3C43, 0x66545458)

        val regularMaterial: Color
            @Composable get() = adaptive(0xFFF5F5F6, 0xFF232125)

        val accentTagWash: Color
            @Composable get() = adaptive(0x1A6D28D9, 0x24B07CFF)

        val systemFillTertiary: Color
            @Composable get() = adaptive(0x1F767680, 0x3D767680)

        val labelTertiary: Color
            @Composable get() = adaptive(0x4D3C3C43, 0x4DEBEBF5)

        val labelSecondary: Color
            @Composable get() = adaptive(0x993C3C43, 0x99EBEBF5)

        val sliderTrack: Color
            @Composable get() = adaptive(0xFFE6E6E6, 0xFF323234)

        /**
         * textPrimary is ink, textSecondary and muted are inkMuted, and textTertiary is inkFaint.
         */
        val textPrimary: Color
            @Composable get() = ink
        val textSecondary: Color
            @Composable get() = inkMuted
        val muted: Color
            @Composable get() = textSecondary
        val textTertiary: Color
            @Composable get() = inkFaint

        /**
         * These fixed band hues are returned by bandFill, and each dark branch of the private band
         * inks repeats the same value.
         */
        val bandGrey = Color(0xFF6C788A)
        val bandBlue = Color(0xFF55A3FF)

        /**
         * Its light value equals bandBlueInk's light value, but its dark value is a paler blue
         * than bandBlue.
         */
        val coldInk: Color
            @Composable get() = adaptive(0xFF006BEE, 0xFF9FD7FF)

        // Faint tint of the blue band.
        val coldWash: Color
            get() = bandBlue.copy(alpha = 0.16f)

        val bandGreen = Color(0xFF22D96E)
        val bandLime = Color(0xFFCBF03A)
        val bandOrange = Color(0xFFFF8A1F)
        val bandRed = Color(0xFFFF5580)

        /**
         * This is the only adaptive band fill; the other band fills are fixed vals.
         */
        val bandUnplaceable: Color
            @Composable get() = adaptive(0xFFC9CFD8, 0xFF4A5462)
        val bandHatch = Color(0xFF78849A)

        /**
         * The unplaced block is much stronger than the resting one: alpha 0xE0 against 0x29 in
         * light mode.
         */
        val inkBlockRest: Color
            @Composable get() = adaptive(0x2916181D, 0x33F3F6FF)
        val inkBlockUnplaced: Color
            @Composable get() = adaptive(0xE016181D, 0x99F3F6FF)

        /**
         * Pure black, separate from nearBlack, which bandLabelInk uses.
         */
        val onBandInk = Color.Black

        /**
         * The light value is the same colour as dockBackground.
         */
        val barChannel: Color
            @Composable get() = adaptive(0xFF12171E, 0xFF1E242C)

        val bandHighlight = Color.White.copy(alpha = 0.42f)

        /**
         * brandWash has the same colour as accent's dark value, and avatarDeep the same as
         * accent's light value.
         */
        val brandInk = Color(0xFF15171A)
        val brandPaper = Color.White
        val brandWash = Color(0xFFB07CFF)
        val avatarDeep = Color(0xFF6D28D9)

        /**
         * The same alpha (0x0F) in both modes, over ink-like bases.
         */
        val benchmarkTile: Color
            @Composable get() = adaptive(0x0F16181D, 0x0FF3F6FF)

        // Action colour (adaptive: day, night).
        val go: Color @Composable get() = adaptive(Color(0xFF22C55E), Color(0xFF2FCF78))
        // Deeper action green (adaptive).
        val goDeep: Color @Composable get() = adaptive(Color(0xFF17A75A), Color(0xFF1FB866))
        // Comparison colours: "this" uses the action green, "best" its own adaptive hue.
        val compareThis: Color @Composable get() = go
        /**
         * compareThis follows go, while compareBest reuses rest's two colours.
         */
        val compareBest: Color @Composable get() = adaptive(Color(0xFF0891B2), Color(0xFF22D3EE))


        // Danger — borders/icons/text.
        val danger: Color @Composable get() = adaptive(Color(0xFFD9264F), Color(0xFFFF4D6D))

        // Translucent washes of the danger hues.
        val dangerFill: Color @Composable get() = adaptive(
            Color(0x17D9264F),
            Color(0x1FFF4D6D)
        )
        /**
         * The border is stronger than dangerFill: alpha 0x59 (about 35%) against 0x17 (about 9%)
         * in light mode.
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
         * Stays solid in both modes, like surfaceOpaque, which has the same values.
         */
        val surfaceRaisedOpaque: Color @Composable get() = adaptive(Color(0xFFFFFFFF), Color(0xFF13111E))

        /**
         * The alpha bytes 0x99 (60%) and 0x6B (about 42%) set how much weaker muted and faint text
         * are than ink.
         */
        val inkMuted: Color @Composable get() = adaptive(Color(0x9916181D), Color(0x99F3F6FF))
        val inkFaint: Color @Composable get() = adaptive(Color(0x6B16181D), Color(0x6BF3F6FF))

        // Divider/utility line colour — toned in day, faint white in night.
        val hairlineWash: Color @Composable get() = adaptive(Color(0x0F16181D), Color(0x0FFFFFFF))

        // Text inks for the band hues (adaptive: day, night).
        private val bandGreyInk: Color @Composable get() = adaptive(Color(0xFF677284), Color(0xFF6C788A))
        /**
         * These are private and, within Palette, read only by bandInk. Light values are darker
         * than the fills so they read on a light ground; dark values equal the fixed fills.
         */
        private val bandBlueInk: Color @Composable get() = adaptive(Color(0xFF006BEE), Color(0xFF55A3FF))
        private val bandGreenInk: Color @Composable get() = adaptive(Color(0xFF148242), Color(0xFF22D96E))
        private val bandLimeInk: Color @Composable get() = adaptive(Color(0xFF637A0A), Color(0xFFCBF03A))
        private val bandOrangeInk: Color @Composable get() = adaptive(Color(0xFFB55600), Color(0xFFFF8A1F))
        private val bandRedInk: Color @Composable get() = adaptive(Color(0xFFE01045), Color(0xFFFF5580))

        /** Solid fill colour for a band. */
        @Composable
        fun bandFill(band: IntensityBandToken): Color = when (band) {
            // As an expression over the enum, this when must cover every IntensityBandToken, so
            // adding a token means adding a branch here, in bandInk and in bandLabelInk.
            IntensityBandToken.Grey -> bandGrey
            IntensityBandToken.Blue -> bandBlue
            IntensityBandToken.Green -> bandGreen
            IntensityBandToken.Lime -> bandLime
            IntensityBandToken.Orange -> bandOrange
            IntensityBandToken.Red -> bandRed
            IntensityBandToken.Unplaceable -> bandUnplaceable
            IntensityBandToken.Hatched -> bandHatch
        }

        /** The hue used to INK a value on a transparent band ground — the band's own ink,
         * or the fill itself for the unplaceable and hatched bands. */
        @Composable
        fun bandInk(band: IntensityBandToken): Color = when (band) {
            // Worked case: Orange in light mode returns 0xFFB55600 rather than the fill
            // 0xFFFF8A1F; Hatched returns bandFill(Hatched), the fixed bandHatch.
            IntensityBandToken.Grey -> bandGreyInk
            IntensityBandToken.Blue -> bandBlueInk
            IntensityBandToken.Green -> bandGreenInk
            IntensityBandToken.Lime -> bandLimeInk
            IntensityBandToken.Orange -> bandOrangeInk
            IntensityBandToken.Red -> bandRedInk
            IntensityBandToken.Unplaceable, IntensityBandToken.Hatched -> bandFill(band)
        }

        /** Value-digit ink ON the band fill — white on the grey/blue/red fills,
         * near‑black on green/lime/orange, the primary text colour otherwise. */
        @Composable
        fun bandLabelInk(band: IntensityBandToken): Color = when (band) {
            // The Unplaceable and Hatched branches fall back to textPrimary, which is adaptive,
            // while the other branches are fixed.
            IntensityBandToken.Grey, IntensityBandToken.Blue, IntensityBandToken.Red -> Color.White
            IntensityBandToken.Green, IntensityBandToken.Lime, IntensityBandToken.Orange -> nearBlack
            IntensityBandToken.Unplaceable, IntensityBandToken.Hatched -> textPrimary
        }

        /**
         * liveGround is ground. Most live inks use a literal colour in light mode and white at a
         * set opacity in dark mode, for example 0.92 for values and 0.45 for labels.
         */
        val liveGround: Color @Composable get() = ground
        val liveValueInk: Color @Composable get() = adaptive(Color(0xFF15171A), Color.White.copy(alpha = 0.92f))
        val liveLabelInk: Color @Composable get() = adaptive(Color(0xFF6B7280), Color.White.copy(alpha = 0.45f))
        val liveHairline: Color @Composable get() = adaptive(Color.Black.copy(alpha = 0.10f), Color.White.copy(alpha = 0.09f))
        val livePanelFill: Color @Composable get() = adaptive(Color.White, Color.White.copy(alpha = 0.055f))
        val livePanelBorder: Color @Composable get() = adaptive(Color(0x1C16181D), Color.White.copy(alpha = 0.12f))
        val liveCurrentWash: Color @Composable get() = adaptive(Color.Black.copy(alpha = 0.07f), Color.White.copy(alpha = 0.12f))
        val placeholderDash: Color @Composable get() = textPrimary.copy(alpha = 0.17f)
        /**
         * The marker ring is the live ground at 90% opacity, so it blends the marker into
         * whichever ground is active.
         */
        val barMarkerRing: Color @Composable get() = liveGround.copy(alpha = 0.9f)

        // Control dock: fixed colours, the same in both modes (not adaptive).
        val dockBackground = Color(0xFF12171E)
        /**
         * These are plain vals, so they stay the same in both modes; dockBackground is also
         * barChannel's light value.
         */
        val dockAlertBackground = Color(0xFF3A2A12)
        val dockText = Color(0xFFEAF0F7)
        val dockSubtext = Color(0xFF95A3B4)
    }

    // ── Literal tokens ──

    object Radius {
        /**
         * chip and card are aliases, so they move with sm (8dp) and lg (14dp).
         */
        val micro = 4.dp
        val inner = 6.dp
        val sm = 8.dp
        val chip = sm
        val md = 10.dp
        val lg = 14.dp
        val card = lg
        val button = 16.dp
        val panel = 18.dp
        val cardLarge = 22.dp
        /**
         * 999dp is far larger than any control height in this file, which gives the fully rounded
         * capsule ends.
         */
        val pill = 999.dp                            // capsule
    }

    /**
     * The sp1 to sp6 aliases map a numbered scale onto the named steps: 4, 8, 12, 16, 24 and 32dp.
     */
    object Spacing {
        val hairline = 1.dp
        val tight = 2.dp
        val micro = 4.dp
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
        /**
         * Wash fractions for tags: success (0.16) is the strongest, then error (0.14), then
         * neutral (0.08).
         */
        val neutralWash = 0.08f
        val successWash = 0.16f
        val errorWash = 0.14f
    }

    object Totals {
        /**
         * A single 18dp slot size.
         */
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
        /**
         * The rail is 20dp high, so pinHeight (26dp) and notchHeight (22dp) stand 6dp and 2dp
         * taller than it.
         */
        val height = 20.dp
        val segmentOpacity = 0.9f
        val segmentRadius = 3.dp
        val segmentGap = 3.dp
    }

    object Skeleton {
        /**
         * Placeholder sizes, with breatheOpacity 0.55 as a fraction.
         */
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
         * Builds a new ContinuousRoundedCornerShape on every call rather than caching one per
         * radius.
         */
        fun continuous(radius: Dp): ContinuousRoundedCornerShape =
            ContinuousRoundedCornerShape(radius)
    }

    /**
     * Unitless size multipliers; stackedLayout is an alias of xxLarge (1.235).
     */
    object TypeScale {
        val xxLarge = 1.235f
        val xxxLarge = 1.35f
        val accessibility1 = 1.647f
        val accessibility3 = 2.0f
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
         * "tnum" is the OpenType feature tag for tabular figures, so every digit takes the same
         * width and numbers don't shift sideways as they change.
         */
        private const val TABULAR = "tnum"

        /**
         * Each getter builds a new TextStyle through fixed on every read. Only heroNumber and
         * bigNumber set a family (SansSerif), and only logMono sets Monospace.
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
         * Sizes come from Control dp values read as floats: 14 here, 17 for metricValueHeroTenth
         * and 15 for liveHeading.
         */
        val heroPairTenth @Composable get() = fixed(Control.heroPairTenth.value, FontWeight.SemiBold, features = TABULAR)
        val metricValueHeroTenth @Composable get() = fixed(Control.metricValueHeroTenth.value, FontWeight.SemiBold, features = TABULAR)
        val liveHeading @Composable get() = fixed(Control.liveHeading.value, FontWeight.Bold)
        val discGlyph @Composable get() = fixed(15f, FontWeight.Bold)

        /**
         * This passes 34 and 41 as literals, the same pair as Points.largeTitle and
         * Leading.largeTitle, so changing those constants does not change this style;
         * bodyEmphasized likewise repeats 17 and 22.
         */
        val largeTitle @Composable get() = scaled(34f, 41f, FontWeight.Normal)

        val bodyEmphasized @Composable get() = scaled(17f, 22f, FontWeight.Medium)

        val logMono @Composable get() = fixed(10f, family = FontFamily.Monospace)

        val railBandValue @Composable get() = fixed(12f, FontWeight.SemiBold, features = TABULAR)

        /**
         * Unlike fixed, this sizes the font with scaledSp and takes line height from
         * paragraphLineBox(size, leading). It keeps the same bottom-aligned line box and sets no
         * family or font features.
         */
        @Composable
        private fun scaled(size: Float, leading: Float, weight: FontWeight) = TextStyle(
            fontSize = scaledSp(size), fontWeight = weight,
            lineHeight = paragraphLineBox(size, leading), lineHeightStyle = fixedLineBox
        )

        // Scalable text roles: point size, leading and weight.
        val title:      TextStyle @Composable get() = scaled(Points.title, Leading.title, FontWeight.Normal)
        /**
         * Each role reads a size from Points and a leading from Leading. For example, body is 17
         * with 22 leading, Normal weight.
         */
        val title2:     TextStyle @Composable get() = scaled(Points.title2, Leading.title2, FontWeight.Normal)
        val title3:     TextStyle @Composable get() = scaled(Points.title3, Leading.title3, FontWeight.Normal)
        /**
         * headline has the same 17 and 22 as body and differs only in SemiBold weight.
         */
        val headline:   TextStyle @Composable get() = scaled(Points.headline, Leading.headline, FontWeight.SemiBold)
        val body:       TextStyle @Composable get() = scaled(Points.body, Leading.body, FontWeight.Normal)
        val callout:    TextStyle @Composable get() = scaled(Points.callout, Leading.callout, FontWeight.Normal)
        val subheadline:TextStyle @Composable get() = scaled(Points.subheadline, Leading.subheadline, FontWeight.Normal)
        val footnote:   TextStyle @Composable get() = scaled(Points.footnote, Leading.footnote, FontWeight.Normal)
        val caption:    TextStyle @Composable get() = scaled(Points.caption, Leading.caption, FontWeight.Normal)
        /**
         * caption2 (11 with 13 leading) is the base of sectionLabel, which adds Bold and 1.76sp
         * tracking; caption (12 with 16 leading) is the base of bandLabel.
         */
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
        /**
         * Button labels set only a fixedSp size, leaving weight unspecified.
         */
        val buttonRegular: TextStyle @Composable get() = fixed(15f)
        val buttonBig:     TextStyle @Composable get() = fixed(17f)
        // Small bold tag label, fixed size.
        val tagLabel:      TextStyle @Composable get() = fixed(11f, FontWeight.Bold)

        // Point sizes and their matching leading values.
        object Points {
            // Points and Leading are read in pairs by name. For example, title is 28 with 34
            // leading (6 more), and caption2 is 11 with 13 (2 more).
            const val largeTitle = 34f; const val title = 28f; const val title2 = 22f; const val title3 = 20f
            const val headline = 17f; const val body = 17f; const val callout = 16f
            const val subheadline = 15f; const val footnote = 13f; const val caption = 12f; const val caption2 = 11f
        }
        /**
         * Each leading value must keep the same name as its Points entry, because the scaled roles
         * pair them by name.
         */
        object Leading {
            const val largeTitle = 41f; const val title = 34f; const val title2 = 28f; const val title3 = 25f
            const val headline = 22f; const val body = 22f; const val callout = 21f
            const val subheadline = 20f; const val footnote = 18f; const val caption = 16f; const val caption2 = 13f
        }
    }
}
