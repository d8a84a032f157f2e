/*
 * Builds the app's button family in Compose. The text overload of AppButton forwards to the slot
 * overload, which sends Insertion to a dashed outline surface and every other variant to a filled
 * slab. One remembered interaction source per button supplies the pressed flag. The clickable has
 * no indication, so the slab and outline surfaces draw press feedback themselves. Styling reaches
 * the label through composition locals: LocalControlGround chooses the Secondary fill, and
 * LocalInk plus LocalButtonLabelStyle are provided around the content so any text inside takes the
 * variant's colour, size and weight. A gallery at the end shows the variants on two grounds.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.zenmerex.android.domain.ErgType

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.Repeat

/**
 * Ground that Secondary slabs read their fill step from. It is Glass unless a caller provides one,
 * as LadderColumn does. Because it is a static local, changing it recomposes the whole provided
 * subtree, not just the readers.
 */
internal val LocalControlGround = staticCompositionLocalOf<AppTheme.ControlGround> { AppTheme.ControlGround.Glass }
/**
 * Null by default, so a label outside any button surface falls back to body text through
 * buttonLabelStyle.
 */
internal val LocalButtonLabelStyle = compositionLocalOf<TextStyle?> { null }
/**
 * Resolved at composition time from the nearest provider. Inside a slab it is the size's text
 * style with the chosen weight. Inside an insertion surface it is medium footnote. Anywhere else
 * it is body.
 */
internal val buttonLabelStyle: TextStyle
    @Composable get() = LocalButtonLabelStyle.current ?: AppTheme.Typography.body
/**
 * Text convenience overload. The label takes its font from the surface it lands in, because
 * buttonLabelStyle is read inside the content lambda, after the surface has provided its style.
 */
@Composable
fun AppButton(
  text: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  variant: ButtonVariant = ButtonVariant.Secondary,
  size: ButtonSize = ButtonSize.Regular,
  fullWidth: Boolean = false,
  height: Dp? = null,
  enabled: Boolean = true,
) {
  AppButton(
    onClick = onClick,
    modifier = modifier,
    variant = variant,
    size = size,
    fullWidth = fullWidth,
    height = height,
    enabled = enabled,
  ) {
    AppText(text, style = buttonLabelStyle, textAlign = TextAlign.Center)
  }
}
/**
 * Slot overload. Content runs in a RowScope, so callers can set icons beside text. It only wires
 * press state, width and opacity, then hands drawing to Slab or InsertionRowSurface.
 */
@Composable
fun AppButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  variant: ButtonVariant = ButtonVariant.Secondary,
  size: ButtonSize = ButtonSize.Regular,
  fullWidth: Boolean = false,
  height: Dp? = null,
  enabled: Boolean = true,
  content: @Composable RowScope.() -> Unit,
) {
  // Remembered so the same source, and its press history, survives recomposition. The pressed flag
  // flips while a touch is held.
  val interaction = remember { MutableInteractionSource() }
  val pressed by interaction.collectIsPressedAsState()
  // No indication: the surfaces draw their own pressed state.
  val tap = Modifier.clickable(interaction, null, enabled, onClickLabel = null, Role.Button, onClick)
  // The caller's modifier and width stay on the outer frame. The clickable is kept separate so
  // each surface can place it inside its own clip and padding.
  val frame = modifier.then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
  // A disabled control is faded by `disabledOpacity`.
  val opacity = if (enabled) 1f else AppTheme.Control.disabledOpacity
  // Opacity reaches the two paths differently. Insertion fades its whole Box through alpha, while
  // Slab takes the number and scales each colour on its own.
  when (variant) {
    // Insertion is not a slab: a dashed outline, centred in the given width and faded as a whole.
    ButtonVariant.Insertion ->
      Box(frame.alpha(opacity), contentAlignment = Alignment.Center) {
        InsertionRowSurface(pressed, Lucide.Plus, inline = false, modifier = tap, content = content)
      }
    else -> Slab(variant, size, height, pressed, opacity, frame, tap, content)
  }
}
// At full strength the colour is passed through untouched; below it only the alpha is scaled.
private fun Color.scaledBy(factor: Float): Color =
  if (factor >= 1f) this else copy(alpha = alpha * factor)
// The filled button surface for every variant but Insertion; a press sinks it slightly (Danger excepted).
@Composable
private fun Slab(
  variant: ButtonVariant,
  size: ButtonSize,
  height: Dp?,
  pressed: Boolean,
  opacity: Float,
  frame: Modifier,
  tap: Modifier,
  content: @Composable RowScope.() -> Unit,
) {
  // Only the Secondary fill reads the ground, so the same Secondary button looks different on
  // shelf and on glass.
  val ground = LocalControlGround.current
  val ink = AppTheme.Palette.textPrimary
  val isPrimary = variant == ButtonVariant.Primary
  val isDanger = variant == ButtonVariant.Danger
  // Big is extra-bold, Primary bold, everything else semibold.
  val weight =
    when {
      // Size is tested before variant, so a Big Primary, such as the gallery's START button, is
      // extra-bold, not bold.
      size == ButtonSize.Big -> FontWeight.ExtraBold
      isPrimary -> FontWeight.Bold
      else -> FontWeight.SemiBold
    }
  // Primary and Danger take the button radius, the other slabs the medium one.
  val corner: Dp =
    when (variant) {
      ButtonVariant.Primary, ButtonVariant.Danger -> AppTheme.Radius.button
      else -> AppTheme.Radius.md
    }
  val shape = AppTheme.Shape.continuous(corner)
  val foreground =
    when (variant) {
      ButtonVariant.Primary -> AppTheme.Palette.onGo
      ButtonVariant.Danger -> AppTheme.Palette.danger
      else -> ink
    }
  // Each fill is dimmed on its own rather than fading the whole control.
  val solid = AppTheme.Palette.go.scaledBy(opacity)
  val deep = AppTheme.Palette.goDeep.scaledBy(opacity)
  val brush =
    when (variant) {
      // The gradient runs from the go colour to its deeper shade. Brush.linearGradient's default
      // start and end make it a diagonal sweep across the slab.
      ButtonVariant.Primary -> Brush.linearGradient(listOf(solid, deep))
      // A pressed Danger slab swaps its rest fill for the danger colour at 22% alpha, still
      // scaled. For example, at opacity 0.5 that becomes 0.11.
      ButtonVariant.Danger ->
        SolidColor(
          (if (pressed) AppTheme.Palette.danger.copy(alpha = 0.22f) else AppTheme.Palette.dangerFill).scaledBy(opacity),
        )
      // Secondary is filled with the ground's step tone, not a palette constant.
      ButtonVariant.Secondary -> SolidColor(ground.step.scaledBy(opacity))
      // Ghost: clear slab at rest, ink at 6% on press.
      else -> SolidColor((if (pressed) ink.copy(alpha = 0.06f) else Color.Transparent).scaledBy(opacity))
    }
  // Press veil laid over the fill; only Primary and Secondary have one.
  val veil = when (variant) {
    // takeIf makes the veil null at rest, so it is drawn only during a press. The Secondary veil's
    // alpha is the complement of pressedOpacity: a pressedOpacity of 0.9 lays ink at 0.1 over the
    // fill.
    ButtonVariant.Primary -> Color.Black.copy(alpha = AppTheme.Control.primaryPressShade)
    ButtonVariant.Secondary -> ink.copy(alpha = 1f - AppTheme.Control.pressedOpacity)
    else -> null
  }?.takeIf { pressed }
  // Only Danger and Secondary get a hairline edge. Primary has its own gradient rim, and Ghost has
  // no outline.
  val edge = when (variant) {
    ButtonVariant.Danger -> AppTheme.Palette.dangerBorder
    ButtonVariant.Secondary -> AppTheme.Palette.cardBorder
    else -> null
  }
  // The dark flag only decides whether Secondary gets the light-mode shadow.
  val isDark = LocalIsDark.current
  val style = size.textStyle.copy(fontWeight = weight)
  // Danger never sinks. For the others, lift animates toward pressMenuDrop over 120 ms while held
  // and back to zero on release.
  val drop = if (pressed && !isDanger) AppTheme.Control.pressMenuDrop else 0.dp
  val lift by animateDpAsState(drop, tween(120), label = "press")
  // Order matters here. The offset comes first, so the glow, shadow and fill all move together.
  // The glow and shadow come before clip so they are not cut off. The fill comes before the veil
  // and borders so those sit on top. The tap comes before the minimum height and padding, so the
  // whole padded slab is the hit area. The glow is applied only to a Primary at full opacity.
  val rested =
    frame
      .offset(y = lift)
      .appGoGlow(isPrimary && opacity >= 1f, shape)
      // Light-mode Secondary slabs carry a soft surface shadow.
      .then(
        if (variant == ButtonVariant.Secondary && !isDark) {
          // The shadow's alpha is scaled by opacity too. For example, a surfaceOpacity of 0.1 on a
          // control at 0.5 opacity casts a shadow at 0.05.
          Modifier.iosShadow(
            AppTheme.Palette.ink.copy(alpha = AppTheme.Elevation.surfaceOpacity * opacity),
            AppTheme.Elevation.surfaceRadius,
            AppTheme.Elevation.surfaceY,
            shape,
            opacity < 1f,
          )
        } else {
          Modifier
        },
      )
      .clip(shape)
      .background(brush)
      .then(if (veil != null) Modifier.background(veil) else Modifier)
      // Primary rim: top-lit highlight > clear > bottom shade.
      .then(
        if (isPrimary) {
          Modifier.border(
            AppTheme.Spacing.hairline,
            Brush.verticalGradient(
              listOf(
                Color.White.copy(alpha = AppTheme.Elevation.goHighlight),
                Color.Transparent,
                Color.Black.copy(alpha = AppTheme.Elevation.goShade),
              ),
            ),
            shape,
          )
        } else {
          Modifier
        },
      )
      .then(if (edge != null) Modifier.border(AppTheme.Spacing.hairline, edge.scaledBy(opacity), shape) else Modifier)
      .then(tap)
      .defaultMinSize(minHeight = height ?: size.height)
      .padding(horizontal = size.horizontalPadding)
  // Content is centred both ways. The provided ink is the foreground scaled by opacity, so labels
  // fade along with the fill.
  Row(rested, Arrangement.Center, Alignment.CenterVertically) {
    CompositionLocalProvider(
      LocalInk provides foreground.scaledBy(opacity),
      LocalButtonLabelStyle provides style,
    ) { content() }
  }
}
// A dashed insertion row: leading icon plus label in muted ink.
@Composable
fun AppInsertionRow(
  text: String,
  modifier: Modifier = Modifier,
  pressed: Boolean = false,
  icon: ImageVector = Lucide.Plus,
  inline: Boolean = false,
) {
  // Here pressed is a parameter, not derived from an interaction source, and the row adds no
  // clickable of its own. Any tap handling must come in through the modifier.
  InsertionRowSurface(pressed, icon, inline, modifier) { AppText(text, style = buttonLabelStyle) }
}
/**
 * Shared by the Insertion button and AppInsertionRow. It takes no opacity; the Insertion button
 * fades it from outside.
 */
@Composable
private fun InsertionRowSurface(
  pressed: Boolean,
  icon: ImageVector,
  inline: Boolean,
  modifier: Modifier,
  content: @Composable RowScope.() -> Unit,
) {
  val ink = AppTheme.Palette.textPrimary
  val muted = AppTheme.Palette.textSecondary
  val border = ink.copy(alpha = AppTheme.Control.insertionBorder)
  val wash = ink.copy(alpha = 0.05f)
  val corner = AppTheme.Radius.md
  val stroke = AppTheme.Spacing.hairline
  val dash = AppTheme.Control.insertionDash
  val style = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.Medium)
  // Inline rows are drawn as a capsule, full-width rows with the medium radius.
  val drawRing = remember<DrawScope.() -> Unit>(inline, pressed, wash, border, dash) {
    {
      // For a capsule the radius is half the shorter side. For example, a row 44 px tall gets a 22
      // px radius.
      val radiusPx = if (inline) size.minDimension / 2 else corner.toPx()
      val radius = CornerRadius(radiusPx, radiusPx)
      if (pressed) drawRoundRect(wash, cornerRadius = radius)
      // Inset the stroke by half its width so the dashes stay inside the bounds.
      val width = stroke.toPx()
      // With a 2 px stroke, the rectangle starts at 1 px and shrinks by 2 px on each axis. The
      // outer edge of the stroke then lands exactly on the bounds.
      val inset = width / 2
      // Dash lengths are given in dp and converted at draw time. For example, [4, 3] dp at density
      // 2 becomes [8, 6] px.
      val pattern = FloatArray(dash.size) { dash[it].dp.toPx() }
      val path = PathEffect.dashPathEffect(pattern, 0f)
      drawRoundRect(
        color = border,
        topLeft = Offset(inset, inset),
        size = Size(size.width - width, size.height - width),
        cornerRadius = radius,
        style = Stroke(width = width, pathEffect = path),
      )
    }
  }
  // An inline row wraps its content with small side padding and a tap-sized minimum height. A
  // full-width row spans its parent at the medium control height.
  val rested =
    modifier
      .then(if (inline) Modifier else Modifier.fillMaxWidth())
      .drawBehind(drawRing)
      .defaultMinSize(minHeight = if (inline) AppTheme.ControlHeight.tap else AppTheme.ControlHeight.md)
      .then(if (inline) Modifier.padding(horizontal = AppTheme.Spacing.sm) else Modifier)
  // The icon and label are spaced by the micro gap and centred as a group.
  Row(rested, Arrangement.spacedBy(AppTheme.Spacing.micro, Alignment.CenterHorizontally), Alignment.CenterVertically) {
    // The icon has no content description and is sized from the footnote style, so it matches the
    // label.
    AppIcon(icon, null, tint = muted, font = style)
    CompositionLocalProvider(LocalInk provides muted, LocalButtonLabelStyle provides style) { content() }
  }
}
// Gallery of the button ladder on each control ground.
@Composable
fun ButtonLadderGallery(modifier: Modifier = Modifier) {
  // The two ladder columns come first, then a caption and the toolbar counter-example.
  Column(modifier, verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
    // One column per ground, each on a panel painted in that ground's fill, so Secondary steps can
    // be compared against their backdrop.
    AdaptiveStack(spacing = AppTheme.Spacing.sm, modifier = Modifier.fillMaxWidth()) {
      LadderColumn("on shelf", AppTheme.ControlGround.Shelf, Modifier.panel(AppTheme.ControlGround.Shelf))
      LadderColumn("on glass (froth)", AppTheme.ControlGround.Glass, Modifier.panel(AppTheme.ControlGround.Glass))
    }
    AppText(
      "Colour is the ramp; controls are ink and paper. Red is the one exception, and only for destruction.",
      style = AppTheme.Typography.caption,
      color = AppTheme.Palette.textSecondary,
    )
    NotARung()
  }
}
// A card-shaped panel painted in the ground's fill.
@Composable
private fun Modifier.panel(ground: AppTheme.ControlGround): Modifier =
  clip(AppTheme.Shape.continuous(AppTheme.Radius.card)).background(ground.fill).padding(AppTheme.Spacing.sm)
/**
 * Provides the ground to every button inside, which is what changes the Secondary fill between the
 * two columns.
 */
@Composable
private fun LadderColumn(
  title: String,
  ground: AppTheme.ControlGround,
  modifier: Modifier,
) {
  CompositionLocalProvider(LocalControlGround provides ground) {
    Column(
      modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
      horizontalAlignment = Alignment.Start,
    ) {
      CapsLabel(title)
      AppButton(
        "START · ~15:20",
        { },
        variant = ButtonVariant.Primary,
        size = ButtonSize.Big,
        fullWidth = true,
      )
      AppButton("Pair a monitor", {})
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        AppText(
          "≈ 31 min",
          Modifier.weight(1f, fill = false),
          style = AppTheme.Typography.caption,
          color = AppTheme.Palette.textSecondary,
        )
        AppMenuChip(
          options = listOf(ErgType.Rower, ErgType.Skierg),
          optionLabel = { it.label },
          selection = ErgType.Rower,
          onSelect = {},
          accessibilityName = "Erg",
        )
      }
      AppButton("Add step", {}, variant = ButtonVariant.Insertion)
      // plainTap supplies the click, because AppInsertionRow has none. Since pressed is left
      // false, this row never shows the pressed wash.
      AppInsertionRow("Repeat", Modifier.plainTap {}, icon = Lucide.Repeat, inline = true)
      AppButton("Delete workout", {}, variant = ButtonVariant.Danger)
      AppButton("Ghost", {}, variant = ButtonVariant.Ghost)
      // A default Secondary with enabled false shows the disabled fade on fill, edge and ink.
      AppButton("Disabled", {}, enabled = false)
    }
  }
}
// A toolbar mock-up: plain tappable labels, no slab and no ground.
@Composable
private fun NotARung() {
  // A plain row of tappable texts on a card, built without AppButton, for contrast with the ladder
  // above.
  Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
    CapsLabel("not a rung")
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clip(AppTheme.Shape.continuous(AppTheme.Radius.card))
        .background(AppTheme.Palette.card)
        .padding(horizontal = AppTheme.Spacing.sm, vertical = AppTheme.Spacing.xs),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The label is tappable through plainTap but shows no press feedback, since that modifier
      // has no indication.
      AppText("Cancel", style = AppTheme.Typography.body, color = AppTheme.Palette.accent, modifier = Modifier.plainTap { })
      Spacer(Modifier.weight(1f))
      AppText("Workout", style = AppTheme.Typography.headline)
      Spacer(Modifier.weight(1f))
      AppText(
        "Save",
        modifier = Modifier.plainTap { },
        style = AppTheme.Typography.body.copy(fontWeight = FontWeight.SemiBold),
        color = AppTheme.Palette.accent,
      )
    }
    AppText(
      "A toolbar item is furniture: plain label, system weight, no slab, no ground modifier. The ladder styles controls inside CONTENT. `.confirmationAction` already carries Save's weight and its rank.",
      style = AppTheme.Typography.caption,
      color = AppTheme.Palette.textSecondary,
    )
  }
}
/**
 * Upper-cases the title and sets it in the caps label style with secondary text colour.
 */
@Composable
private fun CapsLabel(text: String) {
  AppText(
    text = text.uppercase(),
    style = AppTheme.Typography.capsLabel,
    color = AppTheme.Palette.textSecondary,
  )
}
// Clickable without indication or role.
@Composable
private fun Modifier.plainTap(onTap: () -> Unit): Modifier {
  // The interaction source is remembered so it is kept across recompositions. With null indication
  // and no role, the tap gives no visual feedback.
  val interaction = remember { MutableInteractionSource() }
  return clickable(interaction, null, onClick = onTap)
}
