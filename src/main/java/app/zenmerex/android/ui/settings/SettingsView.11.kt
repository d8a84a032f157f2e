package app.zenmerex.android.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.getButtonLabelStyle
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Play

private fun Modifier.wrapCenter(): Modifier = wrapContentHeight(Alignment.CenterVertically)

@Composable
private fun DemoBlock(state: SettingsState, actions: SettingsActions) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        AppText(
            "Simulates a connected Concept2 PM5, so you can try a live session without an erg. Start it, then start any workout from the Workouts tab.",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
        // Only one button shows at a time, chosen by simulatorRunning, so start and stop can never
        // both be offered.
        if (state.simulatorRunning) {
            AppButton(title = "Stop the demo erg", onClick = actions::stopSimulator, variant = ButtonVariant.Danger, fullWidth = true)
        } else {
            LabelledButton("Start the demo erg", Lucide.Play, ButtonVariant.Primary, filledGlyph = true, onClick = actions::startSimulator)
        }
    }
}

/** An [AppButton] with a leading glyph and label already filled in. */
@Composable
fun LabelledButton(
    title: String,
    glyph: ImageVector,
    variant: ButtonVariant,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    filledGlyph: Boolean = false,
    onClick: () -> Unit,
) = AppButton(onClick = onClick, modifier = modifier, variant = variant, fullWidth = true, enabled = enabled) {
    val style = getButtonLabelStyle()
    // The content description is null because the label beside the glyph already names the action.
    // Sharing one style keeps the icon and label matching.
    AppIcon(glyph, null, fill = filledGlyph, style = style)
    // This gap separates the glyph from the label text.
    Spacer(Modifier.width(AppTheme.Spacing.xs))
    AppText(title, style = style)
}

/** A click handler without any press indication. */
@Composable
fun plainTap(onClick: () -> Unit): Modifier {
    // The source is remembered so the same instance survives recomposition. With indication set to
    // null, taps give no visual press feedback.
    val interaction = remember { MutableInteractionSource() }
    return Modifier.clickable(interactionSource = interaction, indication = null, onClick = onClick)
}
