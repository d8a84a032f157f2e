/*
 * Renders the import screen as a scrolling column: an intro paragraph, then two cards, one that
 * starts a photo import and one that either connects or browses a Logbook. The caller owns all
 * state: sign-in, connection, busy flags and error strings come in as parameters, and taps go out
 * through the three callbacks, so the view itself keeps only its scroll position. ImportDoorView
 * works out whether a Logbook is usable and passes each card the flags it needs. The cards share
 * small text helpers and ButtonLabel, which swaps its label for a spinner while work is in flight.
 */
package app.zenmerex.android.ui.importing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.CardHeader
import app.zenmerex.android.ui.shared.NumberBadge
import app.zenmerex.android.ui.shared.NumberBadgeStyle
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.appCard
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.buttonLabelStyle
import app.zenmerex.android.ui.shared.errorFootnoteOverlay
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.ScanText

/**
 * The Import screen's base state — two doors into import: the photo door
 * ("select photos") and the Logbook door, which connects the account's Logbook
 * or browses it once connected.
 */
@Composable
fun ImportDoorView(
    signedIn: Boolean,
    logbookConnected: Boolean,
    modifier: Modifier = Modifier,
    importing: Boolean = false,
    importError: String? = null,
    connecting: Boolean = false,
    connectError: String? = null,
    onSelectPhotos: () -> Unit = {},
    onBrowse: () -> Unit = {},
    onConnect: () -> Unit = {},
) {
    // True only when both flags hold. With signedIn=false and logbookConnected=true it is false,
    // so the Logbook button reads "Connect", but that button is disabled anyway because its
    // enabled test needs signedIn.
    val hasLogbook = signedIn && logbookConnected
    // The Logbook door's refusals float as a footnote; the ground stays put.
    Box(modifier = modifier.fillMaxSize().appGround().errorFootnoteOverlay(connectError)) {
        // The column scrolls so both cards stay reachable on short screens. It has side and bottom
        // padding but no top padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = AppTheme.Spacing.md, end = AppTheme.Spacing.md, bottom = AppTheme.Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Paragraph(
                "You can import a workout and results from other apps' sessions in two ways: straight " +
                    "from your Concept2 Logbook, or by handing over a screenshot from ErgZone. Both ways " +
                    "also bring in results from your Logbook."
            )
            // The photo card gets signedIn rather than hasLogbook, so photo import is enabled
            // without a connected Logbook. The Logbook is only mentioned in the card's hint text.
            PhotoCard(signedIn, importing, importError, onSelectPhotos)
            LogbookCard(signedIn, hasLogbook, connecting, onBrowse, onConnect)
        }
    }
}

@Composable
private fun PhotoCard(
    signedIn: Boolean,
    importing: Boolean,
    importError: String?,
    onSelectPhotos: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        CardHeader(Lucide.ScanText, "From a screenshot")
        Lead("Reads the plan from an ErgZone screenshot, exactly as written — one workout at a time.")
        Steps(ImportDoorText.photoSteps)
        Needs(
            if (signedIn) "Needs a screenshot in your photos, and a connected Logbook for the results"
            else "Needs you signed in — the screenshots are read on the server",
        )
        // Disabled while not signed in or while importing, so a second tap cannot start another
        // import. In the busy state the label also turns into a spinner.
        AppButton(
            onClick = onSelectPhotos,
            variant = ButtonVariant.Primary,
            fullWidth = true,
            enabled = signedIn && !importing,
        ) {
            ButtonLabel("Select photos", busy = importing, ink = AppTheme.Palette.onGo)
        }
        // Photo errors render inline in this card, unlike connect errors, which float over the
        // ground. A null error hides the caption completely.
        importError?.let {
            AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.error)
        }
    }
}

@Composable
private fun LogbookCard(
    signedIn: Boolean,
    hasLogbook: Boolean,
    connecting: Boolean,
    onBrowse: () -> Unit,
    onConnect: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        CardHeader(Lucide.Link, "From your Logbook")
        Lead("Your Concept2 Logbook results are read all at once and the workouts are guessed from " +
            "them. It is quick, but a workout is built from what you rowed rather than from its real targets.")
        Steps(ImportDoorText.logbookSteps)
        Needs(
            if (signedIn) "Needs a connected Logbook"
            else "Needs you signed in and a Logbook connected to your account",
        )
        AppButton(
            onClick = { if (hasLogbook) onBrowse() else onConnect() },
            variant = ButtonVariant.Secondary,
            fullWidth = true,
            enabled = signedIn && !connecting,
        ) {
            ButtonLabel(
                if (hasLogbook) "Browse the Logbook" else "Connect your Logbook",
                busy = connecting, ink = AppTheme.Palette.textPrimary,
            )
        }
    }
}

@Composable
private fun ButtonLabel(text: String, busy: Boolean, ink: Color) {
    // The box fills the button width and centres its content, so the spinner takes the label's
    // place. The ink colour is applied only to the spinner; the text takes its colour from
    // buttonLabelStyle.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        if (busy) Spinner(color = ink, size = AppTheme.Spacing.md)
        else AppText(text, style = buttonLabelStyle)
    }
}

/**
 * Used for the screen's intro text. It differs from Lead only in colour: secondary rather than
 * primary text.
 */
@Composable
private fun Paragraph(text: String) {
    AppText(
        text,
        modifier = Modifier.fillMaxWidth(),
        style = AppTheme.Typography.subheadline,
        color = AppTheme.Palette.textSecondary,
    )
}

@Composable
private fun Lead(text: String) {
    AppText(
        text,
        modifier = Modifier.fillMaxWidth(),
        style = AppTheme.Typography.subheadline,
        color = AppTheme.Palette.textPrimary,
    )
}

/**
 * The hint under each card's steps, in caption style, with a small top gap separating it from the
 * list above.
 */
@Composable
private fun Needs(text: String) {
    AppText(
        text,
        modifier = Modifier.fillMaxWidth().padding(top = AppTheme.Spacing.micro),
        style = AppTheme.Typography.caption,
        color = AppTheme.Palette.textSecondary,
    )
}

@Composable
private fun Steps(lines: List<String>) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = AppTheme.Spacing.micro),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Badges count from one: index 0 shows "1". An empty list draws no rows, but the column
        // and its top padding still take up space.
        lines.forEachIndexed { i, line ->
            // Each numbered step is read out as one element.
            Row(
                modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // The badge is tinted with the same secondary colour as the step text.
                NumberBadge(number = i + 1, tint = AppTheme.Palette.textSecondary, style = NumberBadgeStyle.Outline)
                AppText(
                    line,
                    modifier = Modifier.weight(1f),
                    style = AppTheme.Typography.subheadline,
                    color = AppTheme.Palette.textSecondary,
                )
            }
        }
    }
}
