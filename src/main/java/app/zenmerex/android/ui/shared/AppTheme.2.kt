package app.zenmerex.android.ui.shared

import androidx.compose.ui.unit.dp

object AppTheme {
    object Control {
        // Sizing.
        val alertWidth = 320.dp

        val iconButton = 44.dp

        val chipInsetH = 7.dp

        // Capsule paddings.

        val chipInsetV = 2.dp
        /**
         * One dp more per side than chipInsetV, so a tall chip is 2dp taller around the same
         * content.
         */
        val chipInsetVTall = 3.dp
        val compactPickerHeight = 34.dp

        val tagInsetH = 8.dp
        val tagInsetV = 4.dp
        val tagTracking = 1.2f

        // Alpha values.
        val valueWash = 0.055f

        val insertionBorder = 0.18f

        /**
         * The array is mutable and shared by every reader of this object, so writing into it
         * changes the pattern everywhere. The two 4s give a repeat of 8 units.
         */
        val insertionDash = floatArrayOf(4f, 4f)
        /**
         * Alpha fractions here run from 0 to 1. At 0.38, a disabled control keeps 38% of its
         * opacity.
         */
        val disabledOpacity = 0.38f

        val pressMenuDrop = 2.dp

        // Tap press reaction.
        val pressSeconds = 0.10f
        /**
         * Scales are multipliers. A 44dp iconButton pressed at 0.95 draws at 41.8dp.
         */
        val pressScale = 0.95f
        val pressGlyphScale = 0.88f
        val pressGlyphFade = 0.60f
        val pressCellFade = 0.72f
        val pressRowDepth = 0.10f
        /**
         * Dark variants use roughly twice the light depth: rows go from 0.10 to 0.20, and tiles
         * from 0.10 to 0.22.
         */
        val pressRowDepthDark = 0.20f
        val pressTileDepth = 0.10f
        val pressTileDepthDark = 0.22f

        // identity chip on own records.
        val ownerMark = 20.dp

        // Disclosure line height.
        val moreInfoHeight = 48.dp

        // Records section: fixed name column and standing label.
        val recordNameColumn = 104.dp

        val standingLabel = 52.dp
        val rowHighlightWash = 0.08f

        // the accent shade when the primary is pressed.
        val primaryPressShade = 0.18f

        // Segmented pill metrics.
        val segInset = 4.dp
        val segPillHeight = 32.dp
        /**
         * 4dp shorter than segPillHeight, while segInset stays the same.
         */
        val segMiniHeight = 28.dp
        val segPillSeconds = 0.15f
        val pressedOpacity = 0.86f

        // Bracket marks and the workout plan diagram metrics.
        val bracketWidth = 2.dp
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
        val hatchGround = 0.22f
        val inkBlockRadius = 3.dp
        val inkBlockRestHeight = 4.dp

        // The history log rhythm.
        val logRowHeight = 56.dp
        val logBandWidth = 4.dp
        val logBandHeight = 24.dp

        val slabCountMinWidth = 44.dp

        // the set-count slabs.
        val slabCountHeight = 26.dp
        val slabRadius = 7.dp

        // Slider metrics.
        val sliderThumb = 22.dp
        val sliderThumbWidth = 36.dp
        val sliderThumbHeight = 24.dp
        val sliderTrackHeight = 6.dp
        val sliderHeight = 32.dp
        val openStepWash = 0.020f

        val groupBarWash = 0.07f
        val planGroupWash = 0.035f
        val liveCurrentRule = 5.dp
        val liveHeading = 15.dp
        val heroPairTenth = 14.dp

        val metricValueHeroTenth = 17.dp
        val statusDot = 8.dp

        val restRowOpacity = 0.62f
        val meWash = 0.16f
        val factWash = 0.10f
        val bandTracking = 0.75f

        val dataTracking = 0.5f
        val hierarchicalSecondary = 0.54f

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
        val tabRail = 62.dp
        val tabRailTile = 54.dp

        val cornerControlMargin = 40.dp
        val pageMaxWidth = 840.dp

        val navBar = 44.dp
        val sheetTopGap = 10.dp
        val toolbarSlab = 40.dp

        val toolbarWord = 44.dp

        val toolbarSlabInset = 18.dp
        /**
         * A plain Float, not Dp, so no density scaling happens here. The reader decides the unit.
         */
        val toolbarGlyph = 15f
        val toolbarPressScale = 0.92f

        val toolbarPressTint = 0.08f

        val toolbarPressSeconds = 0.10f
        val glyphInk = 0.875f

        val heroGlyphInk = 0.95f
        val tileGlyphInk = 1.0f

        val glyphMargin = 0.08f
        val glyphStemRegular = 0.0833f
        val glyphStemBold = 0.15f

        val chipOnWash = 0.14f
        val chipOffWash = 0.10f
        val switchWidth = 46.dp

        val switchHeight = 28.dp
        val toggleInset = 2.dp
        val progressView = 20.dp
        val numberBadge = 24.dp
        val numberBadgeRing = 1.5.dp
        val iconDisc = 36.dp
        val iconDiscWash = 0.18f
        val boardRankColumn = 22.dp
        val clubRowStrip = 200.dp
        val clubFigureColumn = 96.dp
        val clubPlaceColumn = 18.dp
        val workoutRowStrip = 10.dp
        val workoutRowStripGap = 3.dp
        val headerStrip = 12.dp
        val rowHighlightRule = 4.dp
        val turnoutPipWidth = 12.dp
        val turnoutPipHeight = 8.dp
        val menuRowMin = 48.dp
        val menuHeadTop = 18.dp
        val menuIconTile = 28.dp
        val boardGapBar = 6.dp

        val pulseWeekLabel = 52.dp
        val onboardingIllustration = 190.dp
        val onboardingRamp = 18.dp

        val onboardingGlyph = 92.dp
        val onboardingGlyphWash = 0.12f

        val onboardingDot = 6.dp

        val onboardingDotActive = 18.dp
        val onboardingSkipDim = 0.55f

        val actionRowHeight = 52.dp
        val swatchRing = 2.dp

        val swatchRingOutset = 3.dp
        val topListWatts = 50.dp

        val topListTime = 64.dp
        val topListMeters = 76.dp
        val countBadge = 22.dp
        val comparePairEdge = 3.dp

        val compareSwatchWidth = 10.dp
        val compareSwatchHeightSmall = 3.dp

        val compareHeadValue = 28.dp
        val compareHeadLabelRow = 19.dp
        val compareHeroValue = 72.dp
        val compareStripHeight = 11.dp

        val raceReadoutHeight = 40.dp

        val raceLabelRow = 16.dp
        val panelWash = 0.035f

        /**
         * Same shared-mutable rule as insertionDash. 3 on and 4 off gives a repeat of 7 units.
         */
        val scrubDash = floatArrayOf(3f, 4f)
        val legendSwatchWidth = 14.dp

        val repNumberColumn = 26.dp
        val repValueColumn = 56.dp
        val repDeltaColumn = 36.dp

        val repRowHeight = 42.dp
        val repHeaderHeight = 34.dp
        val repBarHeight = 6.dp
        val repBarTrack = 20.dp
        val repBarFullShare = 0.58f

        val sessionHeroValue = 34.dp

        val sessionHeroGap = 22.dp

        val sessionStatValue = 22.dp
        val splitRowHeight = 44.dp
        val headSwitchWidth = 34.dp
        val headSwitchHeight = 20.dp

        val headSwitchInset = 2.dp
        val headSwitchKnobShadow = 0.30f

        // the scrub hint dot.
        val scrubDot = 44f
    }
}
