package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.isUnspecified
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * Whether the resolved colour scheme is dark. Every color function reads [LocalIsDark], so a
 * [CompositionLocalProvider] swap at the root flips the whole app.
 */
val LocalIsDark = staticCompositionLocalOf { false }

/**
 * Adaptive ink (foreground) colour used by [AppText]. Defaults to black outside [ZenmeRexTheme],
 * which provides the palette's primary text colour.
 */
val LocalInk = staticCompositionLocalOf { Color.Black }

/**
 * Root screen size override for [appGround]. When null, the ground scales to the window size
 * taken from the device configuration and the root layout.
 */
val LocalGroundScreen = staticCompositionLocalOf<DpSize?> { null }

@Composable
fun ZenmeRexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalIsDark provides darkTheme) {
        // The ink is resolved under the appearance just provided.
        CompositionLocalProvider(
            LocalInk provides AppTheme.Palette.textPrimary,
            content = content,
        )
    }
}

/**
 * OS-adaptive color: returns [dark] under the dark theme, [light] otherwise. Reads [LocalIsDark],
 * so using it at a call site subscribes that composable to the resolved appearance.
 */
@Composable
fun adaptive(light: Long, dark: Long): Color = if (LocalIsDark.current) Color(dark) else Color(light)

/** Adaptive colour from palette values: [dark] under the dark theme, [light] otherwise. */
@Composable
fun adaptive(light: Color, dark: Color): Color = if (LocalIsDark.current) dark else light

/**
 * A fixed [TextUnit] for a size in points. `.sp` scales with the user's font scale; converting
 * points→sp here yields a size that stays the same whatever the font scale.
 */
@Composable
fun fixedSp(points: Float): TextUnit {
    val density = LocalDensity.current
    // Dp to sp divides by fontScale, so the sp scaling applied later cancels out. Example: 13pt at
    // fontScale 1.3 gives 10sp, which renders at 13dp.
    return with(density) { Dp(points).toSp() }
}

/** Receiver forms of [fixedSp] and [fixedLineBox] for a size in points (a Float or a Dp's value). */
@Composable
@JvmName("fixedSpOf")
fun Float.fixedSp(): TextUnit = fixedSp(this)

@Composable
@JvmName("fixedLineBoxOf")
fun Float.fixedLineBox(): TextUnit = fixedLineBox(this)

@Composable
fun Dp.fixedSp(): TextUnit = fixedSp(value)

@Composable
fun Dp.fixedLineBox(): TextUnit = fixedLineBox(value)

/**
 * A system-scaled sp equal at 1× font scale to the given point size, scaled by the system
 * `fontScale`.
 */
@Composable
fun scaledSp(points: Float): TextUnit {
    val density = LocalDensity.current
    // Multiplying before the sp conversion cancels its division, so the result renders at points ×
    // fontScale dp.
    return with(density) { (points * density.fontScale).dp.toSp() }
}

/** The font's natural line box as a multiple of its size. */
private const val RobotoLineBoxEm = 1.1933594f
/**
 * Half a pixel is taken off so that lineLeadingTrim's ceil(em × sizePx) gives back exactly linePx
 * and float error cannot round it up a whole pixel. Example: linePx 38 at sizePx 32 gives 37.5 /
 * 32 = 1.171875em, and ceil(37.5) = 38.
 */
private fun lineBox(linePx: Float, sizePx: Float): TextUnit =
    (((linePx - 0.5f) / sizePx)).em

/** Fixed-size analogue of [scaledLineBox]. */
@Composable
fun fixedLineBox(points: Float): TextUnit {
    val densityValue = LocalDensity.current.density
    // Rounds half up to whole pixels. Example: 16pt at density 2 gives floor(1.1933594 × 32 + 0.5)
    // = 38px.
    val linePx = floor(RobotoLineBoxEm * points * densityValue + 0.5f)
    return lineBox(linePx, points * densityValue)
}

/** The natural line box for a point size scaled by the system font scale. */
@Composable
fun scaledLineBox(points: Float): TextUnit {
    val fontScale = LocalDensity.current.fontScale
    // Example: 16pt at fontScale 1.25 is boxed as 20pt.
    return fixedLineBox(points * fontScale)
}

/**
 * Paragraph form of [scaledLineBox]: a line height of [leadingPoints] for text of [points],
 * both scaled by the system font scale, rounded to whole pixels.
 */
@Composable
fun paragraphLineBox(points: Float, leadingPoints: Float): TextUnit {
    val densityValue = LocalDensity.current.density
    val fontScale = LocalDensity.current.fontScale
    val linePx = floor(leadingPoints * fontScale * densityValue + 0.5f)
    // The height is divided by the text size, not the leading, because em line heights are
    // relative to the font size.
    return lineBox(linePx, points * fontScale * densityValue)
}

/**
 * How many px the [BasicText] line box exceeds the font's natural line box for [style]'s
 * size/line-height — what [trimLineLeading] removes. Only em-unit line heights are trimmed.
 */
@Composable
fun lineLeadingTrim(style: TextStyle): Int {
    val fontSize = style.fontSize
    val lineHeight = style.lineHeight
    // Sp or unspecified line heights are never trimmed.
    if (fontSize.isUnspecified || lineHeight.isUnspecified || lineHeight.type != TextUnitType.Em) {
        return 0
    }
    val densityValue = LocalDensity.current
    val sizePx = with(densityValue) { fontSize.toDp().toPx() }
    val linePx = ceil(lineHeight.value * sizePx)
    val naturalPx = floor(RobotoLineBoxEm * sizePx + 0.5f)
    // Clamped at zero, so a line height below the natural box is left alone. Example:
    // paragraphLineBox(16, 24) at density 2 is 47.5/32em, so ceil gives 48px, natural is 38px, and
    // the trim is 10px.
    return max(0f, linePx - naturalPx).toInt()
}

/**
 * Trims the extra leading computed by [lineLeadingTrim] from the top of a [BasicText], shifting
 * its first/last baselines accordingly.
 */
@Composable
fun Modifier.trimLineLeading(style: TextStyle): Modifier =
    trimLineLeading(lineLeadingTrim(style))

private fun Modifier.trimLineLeading(trim: Int): Modifier =
    if (trim <= 0) this else layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        val alignmentLines = mutableMapOf<AlignmentLine, Int>()
        // Baselines are moved up with the content so siblings still align to the visible text.
        // Unspecified baselines are left out of the map.
        placeable[FirstBaseline].takeIf { it != AlignmentLine.Unspecified }
            ?.let { alignmentLines[FirstBaseline] = it - trim }
        placeable[LastBaseline].takeIf { it != AlignmentLine.Unspecified }
            ?.let { alignmentLines[LastBaseline] = it - trim }
        // The height never goes negative, even if the trim exceeds the measured height.
        layout(placeable.width, (placeable.height - trim).coerceAtLeast(0), alignmentLines) {
            // A negative y lifts the content, so the extra leading falls above this node's bounds
            // instead of inside them.
            placeable.place(0, -trim)
        }
    }

/** The app's padded card surface. */
@Composable
fun Modifier.appCard(padding: Dp = AppTheme.Spacing.sm): Modifier =
    clip(AppTheme.Shape.continuous(AppTheme.Radius.card))
        .background(AppTheme.Palette.card)
        .padding(padding)

/** A nested inset surface on the card, filled with the palette background. */
@Composable
fun Modifier.appInset(padding: Dp = AppTheme.Spacing.sm): Modifier =
    clip(AppTheme.Shape.continuous(AppTheme.Radius.md))
        .background(AppTheme.Palette.background)
        .padding(padding)

/**
 * Themed text. By default colours from [LocalInk]. [minScale] lets the text shrink down to that
 * fraction of its font size to fit.
 */
@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = AppTheme.Typography.body,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    textAlign: TextAlign? = null,
    softWrap: Boolean = true,
    minScale: Float? = null,
) {
    // An explicit colour wins, and Color.Unspecified means inherit the ink.
    val ink = if (color != Color.Unspecified) color else LocalInk.current
    val resolved = style.copy(color = ink, textAlign = textAlign ?: style.textAlign)
    // Auto-size needs a concrete font size to scale from. Without one, or with no minScale, the
    // text keeps its fixed size.
    val autoSize = if (minScale != null && !style.fontSize.isUnspecified) {
        TextAutoSize.StepBased(
            minFontSize = style.fontSize * minScale,
            maxFontSize = style.fontSize,
        )
    } else {
        null
    }
    BasicText(
        text = text,
        modifier = modifier.trimLineLeading(resolved),
        style = resolved,
        maxLines = maxLines,
        overflow = overflow,
        softWrap = softWrap,
        autoSize = autoSize,
    )
}

/** App background: adaptive ground fill, with radial washes in the dark theme. */
fun Modifier.appGround(): Modifier = composed {
    val dark = LocalIsDark.current
    val ground = AppTheme.Palette.ground
    val density = LocalDensity.current
    val androidConfig = LocalConfiguration.current
    var rootOrigin by remember { mutableStateOf(Offset.Zero) }
    // This is a first estimate from the configuration, used until the first placement reports the
    // real root size.
    var windowSize by remember {
        mutableStateOf(
            Size(
                with(density) { androidConfig.screenWidthDp.toFloat().dp.toPx() },
                with(density) { androidConfig.screenHeightDp.toFloat().dp.toPx() },
            ),
        )
    }
    val groundScreen = LocalGroundScreen.current
    val screenWidth = groundScreen?.let { with(density) { it.width.toPx() } } ?: windowSize.width
    val screenHeight = groundScreen?.let { with(density) { it.height.toPx() } } ?: windowSize.height
    // The scale is the shorter side in dp relative to 390dp. Example: a 360dp-wide portrait screen
    // gives about 0.923.
    val scale = with(density) {
        minOf(screenWidth, screenHeight).toDp().value
    } / 390f
    // Washes are dimmer in landscape (0.9) than in portrait (1.25).
    val intensity = if (screenWidth > screenHeight) {
        0.9f
    } else {
        1.25f
    }
    // Only these layout inputs key the rebuild of the draw lambda; the root origin is read
    // from state at draw time.
    val onPlaced = remember { { coordinates: LayoutCoordinates ->
        rootOrigin = coordinates.positionInWindow()
        val root = coordinates.findRootCoordinates().size
        // A zero-sized root is ignored so the configuration-based estimate survives.
        if (root.width > 0 && root.height > 0) {
            windowSize = Size(root.width.toFloat(), root.height.toFloat())
        }
    } }
    val draw = remember(ground, dark, density, scale, screenWidth, screenHeight, intensity) {
        { scope: DrawScope ->
            scope.drawRect(ground)
            if (dark) {
                // Keep the washes inside the drawn area.
                scope.clipRect(0f, 0f, scope.size.width, scope.size.height, ClipOp.Intersect) {
                    Ground.washes.forEach { wash ->
                        val ellipse = with(density) {
                            // Wash sizes are in dp at the 390dp baseline, enlarged by 30%.
                            Size(
                                width = (wash.width * scale * 1.3f).toPx(),
                                height = (wash.height * scale * 1.3f).toPx(),
                            )
                        }
                        // Wash centres are placed in screen coordinates, then shifted into this
                        // node's local space. This keeps them fixed on screen wherever the ground
                        // sits.
                        val center = Offset(
                            x = wash.cx * screenWidth - rootOrigin.x,
                            y = wash.cy * screenHeight - rootOrigin.y,
                        )
                        // The gradient radius follows the oval's longer axis, scaled by extent, so
                        // the fade may end before or past the oval's edge.
                        val radius = maxOf(ellipse.width, ellipse.height) / 2f * wash.extent
                        drawOval(
                            brush = Brush.radialGradient(
                                colorStops = *arrayOf(
                                    0f to wash.color.copy(alpha = wash.alpha * intensity),
                                    1f to wash.color.copy(alpha = 0f),
                                ),
                                center = center,
                                radius = radius,
                            ),
                            topLeft = Offset(center.x - ellipse.width / 2f, center.y - ellipse.height / 2f),
                            size = ellipse,
                        )
                    }
                }
            }
        }
    }
    onGloballyPositioned(onPlaced).drawBehind(draw)
}
