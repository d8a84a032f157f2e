/*
 * Runs a two-step email sign-in in which the address step asks `actions.requestCode` to mail a
 * code, and the code step passes address and code to `actions.signIn`, reports whether the account
 * is new, then dismisses. `SignInSheet` hosts the content in a full-window dialog, and
 * `SignInSheetContent` keeps the step, address, code, busy flag and error in remembered state that
 * both steps read and write. Each request runs in a coroutine on the composition's scope. The
 * `working` flag is set before the request and cleared in `finally`, so repeated taps or key
 * presses do nothing while a call is in flight. Error text comes from the private `message`
 * extension, which falls back to a fixed sentence for any failure that is not a `SyncError`.
 */
package app.zenmerex.android.ui.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.zenmerex.android.sync.SyncError
import app.zenmerex.android.ui.shared.AppTheme.ControlHeight
import app.zenmerex.android.ui.shared.AppTheme.Palette
import app.zenmerex.android.ui.shared.AppTheme.Spacing
import app.zenmerex.android.ui.shared.AppTheme.Typography
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AskAndActSheetBody
import app.zenmerex.android.ui.shared.sheetWindowInsets
import app.zenmerex.android.ui.shared.trimLineLeading

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Mail
import com.composables.icons.lucide.UserRoundCheck

import kotlinx.coroutines.launch

/**
 * Two-step email sign-in shown in a dialog: type an email, then enter the
 * six-digit code mailed to it.
 *
 * [onSignedIn] fires once the code is accepted, with whether the account is new.
 */
@Composable
fun SignInSheet(
    actions: SignInActions,
    backendUrl: String,
    onDismiss: () -> Unit,
    onSignedIn: (isNewAccount: Boolean) -> Unit = {},
    step: SignInStep = SignInStep.Address,
    email: String = "",
) {
    // Turning off the platform default width and `decorFitsSystemWindows` lets the content span
    // the whole window instead of the usual centred dialog size.
    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        // This modifier is handed through to whichever step body is shown, so both steps fill the
        // dialog the same way.
        SignInSheetContent(
            actions = actions,
            backendUrl = backendUrl,
            onDismiss = onDismiss,
            onSignedIn = onSignedIn,
            step = step,
            email = email,
            modifier = Modifier.fillMaxSize().sheetWindowInsets(bottom = false),
        )
    }
}

/**
 * Usable without the dialog wrapper. `step` and `email` only seed the remembered state on first
 * composition, because the `remember` calls have no keys. Passing different values later does not
 * reset a sheet that is already showing.
 */
@Composable
fun SignInSheetContent(
    actions: SignInActions,
    backendUrl: String,
    onDismiss: () -> Unit,
    onSignedIn: (isNewAccount: Boolean) -> Unit = {},
    step: SignInStep = SignInStep.Address,
    email: String = "",
    modifier: Modifier = Modifier,
) {
    // Holds the step that is actually shown. It moves to Code only after a code request succeeds,
    // and back to Address through "Use a different address".
    var currentStep by remember { mutableStateOf(step) }
    var address by remember { mutableStateOf(email) }
    var code by remember { mutableStateOf("") }
    // Both `sendCode` and `verify` return early while this is true, and each `finally` resets it
    // whether the call succeeded or threw.
    var working by remember { mutableStateOf(false) }
    // A null value shows no error. It is cleared when each request starts and when the user goes
    // back to the address step.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun sendCode() {
        val trimmed = address.trim()
        // Needed because the Go key calls this directly, bypassing the button's disabled state, so
        // a blank address or a second tap mid-request is dropped here.
        if (trimmed.isEmpty() || working) return
        working = true
        error = null
        scope.launch {
            try {
                // The step changes only if `requestCode` returns without throwing. On failure the
                // sheet stays on Address with the error showing.
                actions.requestCode(trimmed)
                address = trimmed
                currentStep = SignInStep.Code
            } catch (failure: Throwable) {
                error = failure.message("Couldn't send that code. Please try again.")
            } finally {
                working = false
            }
        }
    }

    // No length check here. Both auto-submit and the Go key call this only at six digits, and the
    // button is disabled below six.
    fun verify() {
        if (working) return
        working = true
        error = null
        scope.launch {
            try {
                // `signIn` uses the address stored by `sendCode` and returns whether the account
                // was newly created. `onSignedIn` runs before `onDismiss`.
                val isNewAccount = actions.signIn(address, code)
                onSignedIn(isNewAccount)
                onDismiss()
            } catch (failure: Throwable) {
                // Clear the rejected code so the next attempt starts from a blank field.
                code = ""
                error = failure.message("That code didn't work. Please try again.")
            } finally {
                working = false
            }
        }
    }

    // Keying on the step makes Compose drop the previous step's subtree and compose the new one
    // fresh, instead of reusing its remembered internals for the other step.
    key(currentStep) {
        when (currentStep) {
            // Both the Continue button and the keyboard's Go action call `sendCode`. The terms and
            // privacy notice appears only on this step.
            SignInStep.Address ->
                AskAndActSheetBody(
                    title = "Sign in",
                    footer = "We'll email you a six-digit code. No password to choose, and none to forget.",
                    errorText = error,
                    note = null,
                    actionTitle = "Continue",
                    actionIcon = Lucide.Mail,
                    disabled = address.trim().isEmpty(),
                    busy = working,
                    dismissTitle = "Cancel",
                    onDismiss = onDismiss,
                    action = ::sendCode,
                    field = {
                        PlainField(
                            value = address,
                            onValueChange = { address = it },
                            placeholder = "you@example.com",
                            accessibilityLabel = "Email address",
                            keyboardOptions =
                                KeyboardOptions(
                                    capitalization = KeyboardCapitalization.None,
                                    autoCorrectEnabled = false,
                                    keyboardType = KeyboardType.Email,
                                    imeAction = ImeAction.Go,
                                ),
                            keyboardActions = KeyboardActions(onGo = { sendCode() }),
                        )
                    },
                    extra = { AcceptanceText(backendUrl) },
                    modifier = modifier,
                )

            // Input is reduced to digits and capped at six. For example, pasting "12-34 567" keeps
            // "123456" and submits at once, provided no request is running.
            SignInStep.Code ->
                AskAndActSheetBody(
                    title = "Check your email",
                    footer =
                        "Sent to $address. Good for 15 minutes, once. " +
                            "The same email has a link — tap that instead if you're reading it here.",
                    errorText = error,
                    note = null,
                    actionTitle = "Sign in",
                    actionIcon = Lucide.UserRoundCheck,
                    disabled = code.length < 6,
                    busy = working,
                    dismissTitle = "Cancel",
                    onDismiss = onDismiss,
                    action = ::verify,
                    field = {
                        PlainField(
                            value = code,
                            onValueChange = { entered ->
                                code = entered.filter { it.isDigit() }.take(6)
                                // Submit as soon as the sixth digit lands.
                                if (code.length == 6 && !working) verify()
                            },
                            placeholder = "000000",
                            accessibilityLabel = "Sign-in code",
                            keyboardOptions =
                                KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Go,
                                ),
                            keyboardActions = KeyboardActions(onGo = { if (code.length == 6) verify() }),
                        )
                    },
                    extra = {
                        Box(
                            modifier =
                                Modifier
                                    .heightIn(min = ControlHeight.tap)
                                    .clickable(
                                        interactionSource = null,
                                        role = Role.Button,
                                        indication = ripple(color = Palette.accent),
                                        onClick = {
                                            currentStep = SignInStep.Address
                                            code = ""
                                            error = null
                                        },
                                    ),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // The surrounding Box has at least the tap-target height, so this text
                            // acts as a full-size button. Tapping it keeps the typed address for
                            // editing but clears the code and any error.
                            AppText(
                                text = "Use a different address",
                                style = Typography.body,
                                color = Palette.accent,
                            )
                        }
                    },
                    modifier = modifier,
                )
        }
    }
}

/**
 * Only a `SyncError` contributes text. Its server detail wins over its own message, and the
 * fallback is used when both are null. A failure of any other type shows the fallback even if it
 * carries a message.
 */
private fun Throwable.message(fallback: String): String {
    val typed = this as? SyncError ?: return fallback
    return typed.serverDetail ?: typed.message ?: fallback
}

@Composable
private fun AcceptanceText(backendUrl: String) {
    // Read once here so both links share the same accent colour.
    val linkColor = Palette.accent
    val style =
        Typography.caption.copy(
            color = Palette.textSecondary,
            textAlign = TextAlign.Center,
        )
    // Both link targets are `backendUrl` with "/terms" or "/privacy" appended verbatim, so the
    // base URL decides where they point.
    val annotated =
        buildAnnotatedString {
            append("By continuing you confirm you are at least 13 and agree to the ")
            withLink(LinkAnnotation.Url("$backendUrl/terms", TextLinkStyles(SpanStyle(color = linkColor)))) {
                append("Terms")
            }
            append("; the ")
            withLink(LinkAnnotation.Url("$backendUrl/privacy", TextLinkStyles(SpanStyle(color = linkColor)))) {
                append("Privacy Policy")
            }
            append(" explains what we store.")
        }
    // Because the links are `LinkAnnotation.Url` entries, a tap on "Terms" or "Privacy Policy" is
    // handed to the platform URI handler. No click code is needed here.
    BasicText(
        text = annotated,
        modifier = Modifier.fillMaxWidth().padding(top = Spacing.xs).trimLineLeading(style),
        style = style,
    )
}

/** A bare single-line text field with a placeholder and an accessibility label. */
@Composable
private fun PlainField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    accessibilityLabel: String,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
) {
    // The field keeps no text of its own. Whatever the caller's `onValueChange` stores, such as
    // the digit-filtered code, is exactly what appears. The content description gives screen
    // readers a name, since there is no visible label.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier =
            Modifier
                .fillMaxWidth()
                .semantics { contentDescription = accessibilityLabel },
        textStyle = Typography.body.copy(color = Palette.textPrimary),
        singleLine = true,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        cursorBrush = SolidColor(Palette.accent),
        decorationBox = { field ->
            // The placeholder shows beneath the field while it is empty.
            Box(contentAlignment = Alignment.CenterStart) {
                // Tested against `value`, so the placeholder disappears at the first character. It
                // is drawn before `field()`, so the cursor paints over it.
                if (value.isEmpty()) AppText(placeholder, style = Typography.body, color = Palette.labelTertiary)
                field()
            }
        },
    )
}
