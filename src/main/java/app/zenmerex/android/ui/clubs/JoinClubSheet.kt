/*
 * Presents a full-screen dialog where the user types or pastes a club link or code, and turns that
 * input into a ClubLink. JoinClubSheet hosts JoinClubSheetContent in a Dialog, which keeps the
 * field text and the current error message in remembered state. The action button, the keyboard's
 * Go key and the Paste button all call a local open function. That function runs readJoinInput
 * against backendUrl, stores any error for display, and on success dismisses the sheet before
 * handing the link to the caller.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.zenmerex.android.domain.ClubLink
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AskAndActSheetBody
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.sheetWindowInsets

import com.composables.icons.lucide.ArrowRight
import com.composables.icons.lucide.Lucide

/** Type or paste a club link. Calls [onOpen] when the link / code reads as a club. */
@Composable
public fun JoinClubSheet(
    backendUrl: String,
    onOpen: (ClubLink) -> Unit,
    onDismiss: () -> Unit,
) {
    // Turning off the platform default width and decorFitsSystemWindows lets the content fill the
    // screen, with sheetWindowInsets supplying the insets instead.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // A successful open closes the dialog first and only then passes the link on, so the
        // caller never acts on the link while the sheet is still showing.
        JoinClubSheetContent(
            backendUrl = backendUrl,
            onOpen = { link -> onDismiss(); onOpen(link) },
            onDismiss = onDismiss,
            modifier = Modifier.fillMaxSize().sheetWindowInsets(),
        )
    }
}

/**
 * Read a typed / pasted value: a club link, a bare code (joined against the
 * configured backend), or nothing (the empty string is neither). The token is
 * never echoed back in the error text.
 */
public fun readJoinInput(raw: String, backendUrl: String): Pair<ClubLink?, String?> {
    // A parsed link returns at once with a null message, so a caller always gets exactly one
    // non-null side of the pair.
    ClubLink.typed(raw, backendUrl)?.let { return it to null }
    // The wording depends only on whether a slash appears, so "abc/def" gets the link message and
    // "abc" gets the code message.
    val message = if (raw.contains("/")) {
        "That isn\u2019t an ZenmeRex club link."
    } else {
        "That isn\u2019t a club code."
    }
    return null to message
}

@Composable
public fun JoinClubSheetContent(
    backendUrl: String,
    onOpen: (ClubLink) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    initialText: String = "",
) {
    // Field text starts from initialText and survives recomposition but not removal of the sheet.
    var text by remember { mutableStateOf(initialText) }
    // Null means no error is shown; it holds the message from the most recent open attempt.
    var problem by remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboardManager.current

    fun open(raw: String) {
        val (link, error) = readJoinInput(raw, backendUrl)
        // This is assigned on every attempt, so a successful parse clears any earlier error.
        problem = error
        link?.let(onOpen)
    }

    // The button is disabled when the trimmed text is empty, so "   " cannot be submitted. The
    // untrimmed text is what gets passed to readJoinInput.
    AskAndActSheetBody(
        title = "Join a club",
        footer = "Paste the club link a member sent you, or type the club\u2019s code. " +
            "You\u2019ll see the club before anything is asked.",
        errorText = problem,
        note = null,
        actionTitle = "Show the club",
        actionIcon = Lucide.ArrowRight,
        disabled = text.trim().isEmpty(),
        dismissTitle = "Cancel",
        onDismiss = onDismiss,
        action = { open(text) },
        modifier = modifier,
        field = {
            val editStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textPrimary)
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Club link or code" },
                textStyle = editStyle,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = {
                    if (text.trim().isNotEmpty()) open(text)
                }),
                singleLine = true,
                cursorBrush = SolidColor(AppTheme.Palette.accent),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder checks the untrimmed text, so whitespace-only input
                        // hides it even though the action stays disabled.
                        if (text.isEmpty()) {
                            AppText(
                                text = "Club link or code",
                                style = AppTheme.Typography.body,
                                color = AppTheme.Palette.labelTertiary,
                            )
                        }
                        // The editable text is drawn after the placeholder, so it sits on top in
                        // the same Box.
                        inner()
                    }
                },
            )
        },
        extra = {
            AppButton(
                onClick = {
                    clipboard.getText()?.text
                        ?.takeIf { it.isNotBlank() }
                        ?.let {
                            // A non-blank clipboard replaces the whole field and submits it right
                            // away, with no separate tap needed. A blank or missing clipboard does
                            // nothing.
                            text = it
                            open(it)
                        }
                },
                size = ButtonSize.Small,
            ) {
                AppText(text = "Paste")
            }
        },
    )
}
