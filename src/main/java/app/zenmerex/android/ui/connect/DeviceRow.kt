package app.zenmerex.android.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.TagKind

import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide

/**
 * A "pick one of these" row: leading glyph, a primary name over a secondary detail, and an optional
 * trailing [accessory].
 */
@Composable
fun DeviceRow(
    icon: ImageVector,
    name: String,
    rssi: Int,
    modifier: Modifier = Modifier,
    /** Tint of the leading glyph. */
    iconTint: Color = AppTheme.Palette.accent,
    /** Secondary line under the name. Defaults to the RSSI label ("Signal -54 dBm"). */
    detail: String? = null,
    /** Optional neutral tag shown next to the name. */
    badge: String? = null,
    /** Solid vs outline leading glyph. */
    filledIcon: Boolean = false,
    /** Trailing slot: a [SignalBars], a [SelectionMark], or empty. */
    accessory: @Composable () -> Unit = {},
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uniform leading-icon column: the leading-point of the primary text lines up across rows.
        Box(
            modifier = Modifier.width(AppTheme.Spacing.lg),
            contentAlignment = Alignment.Center,
        ) {
            AppIcon(
                icon, null, font = AppTheme.Typography.body,
                tint = iconTint, filled = filledIcon,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    text = name,
                    style = AppTheme.Typography.body.copy(fontWeight = FontWeight.Medium),
                    color = AppTheme.Palette.textPrimary,
                )
                if (badge != null) AppTag(badge, kind = TagKind.Neutral)
            }
            AppText(
                text = detail ?: signalLabel(rssi),
                style = AppTheme.Typography.caption2, color = AppTheme.Palette.textSecondary,
            )
        }
        // The row's sm spacing applies on both sides of this spacer, so the gap before the
        // accessory is sm + xs + sm. The gap stays even when the accessory is empty.
        Spacer(Modifier.width(AppTheme.Spacing.xs))
        accessory()
    }
}

/** Side of the [SelectionMark] as a fraction of the small control height. */
private const val SELECTION_MARK_OF_SM = 0.7f

/** Human label for an RSSI (negative dBm). */
fun signalLabel(rssi: Int): String = "Signal $rssi dBm"

/**
 * Four ascending signal bars, lit per strength (4 = full for ≥ −65 dBm, 1 = floor for < −85 dBm).
 */
@Composable
fun SignalBars(rssi: Int, modifier: Modifier = Modifier) {
    // Each band is 10 dB wide with a floor of 1, so a weak signal still lights one bar. For
    // example, −70 gives 3 and −90 gives 1.
    val strength = when {
        rssi >= -65 -> 4
        rssi >= -75 -> 3
        rssi >= -85 -> 2
        else -> 1
    }
    Row(
        modifier = modifier.clearAndSetSemantics {
            // This replaces the four boxes' semantics with one spoken phrase, so the bars are not
            // read one by one.
            contentDescription = "Signal strength $strength of 4"
        },
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight),
        verticalAlignment = Alignment.Bottom,
    ) {
        for (i in 0 until 4) {
            Box(
                modifier = Modifier
                    .width(AppTheme.Bar.markerWidth + AppTheme.Spacing.hairline)
                    .height(AppTheme.Spacing.microPlus + AppTheme.Spacing.tight * (i * 1.5f))
                    .background(
                        if (i < strength) AppTheme.Palette.live else AppTheme.Palette.cardInner,
                        CircleShape,
                    ),
            )
        }
    }
}

/**
 * A round selection mark: a ring, filled with a check when [isOn]. Hidden from accessibility semantics.
 */
@Composable
fun SelectionMark(isOn: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.size(AppTheme.ControlHeight.sm * SELECTION_MARK_OF_SM)
            .then(if (isOn) Modifier.background(AppTheme.Palette.textPrimary, CircleShape) else Modifier.border(AppTheme.Spacing.hairline * 1.5f, AppTheme.Palette.separator, CircleShape))
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        if (isOn) {
            // The check is drawn in onInk to contrast with the textPrimary fill of the on state.
            AppIcon(Lucide.Check, null, tint = AppTheme.Palette.onInk, font = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.Bold))
        }
    }
}
