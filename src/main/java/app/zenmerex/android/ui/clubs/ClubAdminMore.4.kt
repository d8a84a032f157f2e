package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.zenmerex.android.sync.ClubInviteRow
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Search

@Composable
private fun ZoneSearchField(
    query: String,
    onChange: (String) -> Unit,
) {
    // The minimum height keeps the whole row at tap-target size even when the text style is
    // smaller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = AppTheme.ControlHeight.tap)
            .clubSearchGround(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative only; the text field carries the accessible description.
        AppIcon(icon = Lucide.Search, contentDescription = null, tint = AppTheme.Palette.textSecondary, size = AppTheme.Typography.body)
        BasicTextField(
            value = query,
            onValueChange = onChange,
            singleLine = true,
            textStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textPrimary),
            cursorBrush = SolidColor(AppTheme.Palette.accent),
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = "Search time zones" },
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // Placeholder shown only while the field is empty
                    if (query.isEmpty()) AppText("Search time zones", style = AppTheme.Typography.body, color = AppTheme.Palette.labelTertiary)
                    // Drawn after the placeholder so typed text and the cursor sit on top of it in
                    // the Box.
                    inner()
                }
            },
        )
    }
}

/**
 * Clip comes before the background so the wash gets rounded corners, and padding comes last so the
 * tinted area includes the inset.
 */
@Composable
private fun Modifier.clubSearchGround(): Modifier =
    this
        .clip(RoundedCornerShape(AppTheme.Radius.md))
        .background(AppTheme.Palette.textPrimary.copy(alpha = AppTheme.Control.hintWash))
        .padding(horizontal = AppTheme.Spacing.sm)

fun inviteWho(row: ClubInviteRow): String {
    // Blank names count as missing, so an empty name falls through to the email, and the name
    // always wins when both are set.
    row.intendedName?.takeIf { it.isNotEmpty() }?.let { return it }
    row.intendedEmail?.takeIf { it.isNotEmpty() }?.let { return it }
    return "Anyone with the link"
}

/**
 * Any state besides the three listed, including unrecognised values, reads as "Open".
 */
fun inviteStateLine(row: ClubInviteRow): String = when (row.state) {
    "redeemed" -> "Used by ${row.redeemedBy ?: "someone"}"
    "revoked" -> "Withdrawn"
    "expired" -> "Expired"
    else -> "Open"
}
