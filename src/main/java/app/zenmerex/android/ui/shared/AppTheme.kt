package app.zenmerex.android.ui.shared

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The design system.
 */
object AppTheme {

    object Control {
        val alertWidth = 420.dp
        val iconButton = 32.dp
        val chipInsetH = 12.dp
        val chipInsetV = 7.dp
        val chipInsetVTall = 8.dp
        val compactPickerHeight = 30.dp
        val tagInsetH = 9.dp
        val tagInsetV = 3.dp
        val tagTracking = -0.2f
        val valueWash = 0.12f
        val insertionBorder = 1.dp
        val insertionDash = floatArrayOf(8f, 6f)
        val disabledOpacity = 0.45f
        val pressMenuDrop = 4.dp
        /**
         * The value is in seconds, so 0.12 equals 120 ms when passed to an API that takes
         * milliseconds.
         */
        val pressSeconds = 0.12f
        val pressScale = 0.96f
        val pressGlyphScale = 0.9f
        val pressGlyphFade = 0.48f
        val pressCellFade = 0.5f
        val pressRowDepth = 0.05f
        val pressRowDepthDark = 0.3f
        val pressTileDepth = 0.03f
        val pressTileDepthDark = 0.38f
        val ownerMark = 6.dp
        val moreInfoHeight = 36.dp
        val recordNameColumn = 200.dp
        val standingLabel = 120.dp
        val rowHighlightWash = 0.1f
        val primaryPressShade = 24f
        val segInset = 2.dp
        val segPillHeight = 40.dp
        val segMiniHeight = 28.dp
        /**
         * The value is in seconds, so 0.28 equals 280 ms when passed to an API that takes
         * milliseconds.
         */
        val segPillSeconds = 0.28f
        val pressedOpacity = 0.7f
        val bracketWidth = 1.6.dp
        val bracketDot = 3.1.dp
        val planGutter = 18.dp
        val planTargetMin = 64.dp
        val planRowHeight = 24.dp
        val planAmountMin = 48.dp
        val planChipWidth = 62.dp
        val planChipHeight = 36.dp
        val planChipRadius = 9.dp
        val planRowLeading = 10.dp
        val hatchInk = 0.09f
        val hatchGround = 0.04f
        val inkBlockRadius = 6.dp
        val inkBlockRestHeight = 4.dp
        val logRowHeight = 44.dp
        val logBandWidth = 6.dp
        val logBandHeight = 20.dp
        val slabCountMinWidth = 96.dp
        val slabCountHeight = 170.dp
        val slabRadius = 8.dp
        val sliderThumb = 16.dp
        val sliderThumbWidth = 20.dp
        val sliderThumbHeight = 28.dp
        val sliderTrackHeight = 4.dp
        val sliderHeight = 44.dp
        val openStepWash = 0.72f
        val groupBarWash = 0.12f
        val planGroupWash = 0.13f
        val liveCurrentRule = 0.52f
        val liveHeading = 13f
        val heroPairTenth = 1.04f
        val metricValueHeroTenth = 1.08f
        val statusDot = 9.dp
        val restRowOpacity = 0.82f
        val meWash = 0.12f
        val factWash = 0.08f
        val bandTracking = 0.5f
        val dataTracking = -0.2f
        val hierarchicalSecondary = 0.62f
        val capsTracking = 0.4f
        val sectionTracking = 0.6f
        val badgeTracking = 0.3f
        val badgeInsetV = 2.dp
        val hintWash = 0.1f
        val stopWash = 0.14f
        val resumeHintWash = 0.12f
    }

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
         * This is an Int count of grid lines, not a size.
         */
        val gridLines = 2
        val tickGutter = 34.dp
        val scalePad = 0.35f
        val labelOffset = 15.dp
        /**
         * This follows ControlHeight.tap (36.dp), so chart hit targets change size whenever the
         * tap height changes.
         */
        val hitSize = ControlHeight.tap
        val comparePaneHeight = 150.dp
        val compareSecondPaneHeight = 80.dp
        val compareAverageWidth = 2.4.dp
        val compareStrokeWidth = 1.4.dp
        val compareStrokeOpacity = 0.22f
        val compareSwatchHeight = 3.dp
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
         * The domain values here are Doubles, unlike the Float pads above, so they can go into
         * Double arithmetic without conversion.
         */
        val sessionDomainPad = 0.2
        val domainTrim = 0.01
        val paceDomainFloor = 4.0
        val powerDomainFloor = 20.0
        val traceBreakSeconds = 5.0
        /**
         * A heart-rate trace gets 20 seconds before it breaks, four times the 5 seconds allowed
         * for other traces.
         */
        val hrTraceBreakSeconds = 20.0
        val scrubSlop = 12.dp
        val zoomMask = 0.45f
        val stripHandleWidth = 10.dp
        val stripHandleHeight = 24.dp
        val zoomWindowBorder = 2.dp
        /**
         * This matches zoomTickStep, so the narrowest zoom window of 30 seconds holds exactly one
         * tick step.
         */
        val minZoomSeconds = 30.0
        val zoomHatch = 0.1f
        val zoomTickStep = 30.0
        val attemptRepBarHeight = 22.dp
        val repBarDim = 0.55f
    }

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
        /**
         * The top byte FF makes this colour fully opaque. The alpha values below are only applied
         * through copy on the derived colours.
         */
        val ground = Color(0xFF09070F)
        val ink = Color(0xFFF3F6FF)
        val mutedAlpha = 0.6f
        val faintAlpha = 0.42f
        val hairAlpha = 0.06f
        val rowWashAlpha = 0.04f
        /**
         * muted, faint and rowWash are built from ink, so changing ink or one of the alpha values
         * above also changes these tints. hair and ruleInk are built from white instead, so they
         * stay the same if ink changes.
         */
        val muted = ink.copy(alpha = mutedAlpha)
        val faint = ink.copy(alpha = faintAlpha)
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

    object Avatar {
        val wash = 0.14f
    }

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
        /**
         * With a 2.dp stripe in a 5.dp period, each stripe is followed by a 3.dp gap, so stripes
         * cover 40 percent of the area.
         */
        val hatchPeriod = 5.dp
        val stripHeight = 10.dp
        val liveStripHeight = 8.dp
        val liveAheadOpacity = 0.42f
        val glowRadius = 5.dp
        val glowOpacity = 0.53f
    }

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
        val HeroRingOuter = 0.6f
        val HeroRingInner = 1.15f
        val HeroRingOpacity = 0.05f
        val HeroBackdropRadius = 64.dp
        val HeroBackdropBlur = 34.dp
        val HeroBackdropOpacity = 0.07f
        val ContentBottomInset = 28.dp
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
        /**
         * This is a plain Int with no unit, unlike the dp metrics around it.
         */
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

    object LongArc {
        val InReach = 180.0
        val OutReach = 45.0
        val NeutralRound = 10.0
    }

    object Shadow {
        /** Chart tooltip shadow (active, pinned). */
        val PopoverOpacityActive = 0.14f
        /**
         * The pinned popover uses a lower opacity, a smaller radius and a larger offset than the
         * active one, so the two states can be told apart.
         */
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
}
