/*
 * Lets an admin pick a club colour, or none, from a fixed list and save it. clubColours pairs
 * display names with hex strings, and ClubAdminView reads it too to name the current colour.
 * ClubColourView keeps the last saved colour and a draft choice, both reset per club. The preview,
 * the check marks and the Save button's state all follow the shown colour derived from the two.
 * Save sends the shown hex through the admin runner, and the follow-up stores it as saved, drops
 * the draft and calls onChanged.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.ClubPicture
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.color
import app.zenmerex.android.ui.shared.menuHeader
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import java.util.UUID

/** The colours a club can take, by name. */
internal val clubColours: List<Pair<String, String>> = listOf(
    "Navy" to "#0B4DA2",
    "Sky" to "#2A8BD8",
    "Teal" to "#0F8B8D",
    "Green" to "#2E8540",
    "Lime" to "#8DB600",
    "Yellow" to "#F2C230",
    "Orange" to "#E8772E",
    "Red" to "#C8102E",
    "Pink" to "#D6457A",
    "Purple" to "#6B3FA0",
    "Brown" to "#7A4B2A",
    "Graphite" to "#3C4148",
)

/**
 * The club's colour: the club's picture in the picked colour, the colours to pick from and "No
 * colour". The pick stays a draft ([ColourChoice]) until Save.
 */
@Composable
fun ClubColourView(
    clubId: UUID,
    clubName: String,
    current: String?,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
) {
    // While the runner is busy, every colour row and the Save button are disabled.
    val runner = rememberAdminRunner()
    // The colour as last saved here; seeded from the caller once per club.
    var saved by remember(clubId) { mutableStateOf(current) }
    // Stays Untouched until a row is tapped, and goes back to Untouched after a save.
    var choice by remember(clubId) { mutableStateOf<ColourChoice>(ColourChoice.Untouched) }
    // Derived from the draft and the saved colour together; the preview, labels and checks all
    // read this value rather than saved.
    val shown = choice.shown(saved)
    // Only a pick that differs from the saved colour can be saved (case aside).
    val changed = choice is ColourChoice.Picked && !shown.equals(saved, ignoreCase = true)
    LazyColumn(modifier = modifier.appBandedList()) {
        clubPageHead {
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
                AppText(
                    text = clubName,
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.inkMuted,
                )
                AppText(text = "Colour", style = AppTheme.Typography.pageTitle)
            }
        }
        bandedPlainRow("preview") {
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // The preview follows the draft, so the picture shows the colour before it is
                // saved.
                ClubPicture(clubID = clubId, name = clubName, colour = shown, size = AppTheme.Control.menuRowMin)
                // Shows the colour's name when the hex is in the list, otherwise the raw hex,
                // otherwise "No colour".
                AppText(
                    clubColours.firstOrNull { it.second.equals(shown, ignoreCase = true) }?.first ?: shown ?: "No colour",
                    style = AppTheme.Typography.subheadline,
                    color = AppTheme.Palette.textSecondary,
                )
            }
        }
        menuHeader("Colours", key = "band-colours")
        // Each row's key is built from its hex, which is unique in the list, and only the first
        // row draws the leading rule.
        clubColours.forEachIndexed { i, (name, hex) ->
            bandedRow("colour-$hex", leadingRule = i == 0) {
                ColourRow(name, hex, hex.equals(shown, ignoreCase = true), enabled = !runner.busy) {
                    choice = ColourChoice.Picked(hex)
                }
            }
        }
        bandedRow("colour-none") {
            // On when nothing is shown. Tapping it makes a draft of null, which Save sends to
            // clear the colour.
            ColourRow("No colour", null, shown == null, enabled = !runner.busy) {
                choice = ColourChoice.Picked(null)
            }
        }
        bandedPlainRow("save") {
            AppButton(
                "Save colour",
                onClick = {
                    val c = client ?: return@AppButton
                    val hex = shown
                    runner.run({ c.setClubColour(clubId, hex) }) {
                        // Storing the saved colour and dropping the draft makes shown equal saved,
                        // which turns changed false and disables Save again.
                        saved = hex
                        choice = ColourChoice.Untouched
                        onChanged()
                    }
                },
                variant = ButtonVariant.Primary,
                fullWidth = true,
                enabled = changed && !runner.busy,
            )
        }
        // A footnote on where members see the colour.
        bandedPlainRow("foot") {
            AppText(
                "Members see it on the club's tags, boards and picture.",
                style = AppTheme.Typography.footnote,
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
    // Given the same runner as the rows and button.
    AdminRunnerChrome(runner, clubName)
}

// One colour to pick: its swatch (an outline for none), its name and a check when it is shown.
@Composable
private fun ColourRow(name: String, hex: String?, isOn: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The RadioButton role and the selected flag let accessibility services read the rows as a
    // single choice among several.
    Row(
        modifier = Modifier
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .semantics { selected = isOn }
            .clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When BrandColour.color gives null, an outlined ring is drawn in place of a filled
        // circle.
        val swatch = BrandColour.color(hex)
        Box(
            Modifier
                .size(AppTheme.Control.menuIconTile)
                .clip(CircleShape)
                .then(
                    if (swatch != null) Modifier.background(swatch)
                    else Modifier.border(AppTheme.Spacing.hairline, AppTheme.Palette.textTertiary, CircleShape),
                ),
        )
        AppText(name, style = AppTheme.Typography.subheadline, modifier = Modifier.weight(1f))
        // The check appears only on the row that matches the shown colour.
        if (isOn) {
            AppIcon(
                Lucide.Check,
                contentDescription = "Current",
                tint = AppTheme.Palette.textPrimary,
                font = AppTheme.Typography.body,
            )
        }
    }
}
