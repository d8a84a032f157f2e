/*
 * Shows a message with a "Sign in" button and, in the stateful overload, opens SignInSheet when
 * that button is tapped. That overload keeps one local flag: a tap sets it, the stateless overload
 * draws the row, and the sheet is composed only while the flag is true. Dismissing the sheet or
 * finishing sign-in clears the flag, which removes the sheet.
 */
package app.zenmerex.android.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserRoundCheck

/**
 * Account-prompt row for a locked surface: a message plus a "Sign in" button that
 * raises [SignInSheet] in place. [onSignedIn] fires when the sheet reports a
 * completed sign-in, so the caller can kick off its first load the same moment the
 * gate lifts.
 */
@Composable
fun SignInPrompt(
    message: String,
    actions: SignInActions,
    backendUrl: String,
    modifier: Modifier = Modifier,
    onSignedIn: () -> Unit = {},
) {
    // Kept with remember, not rememberSaveable, so the sheet closes if this composition is
    // recreated.
    var signingIn by remember { mutableStateOf(false) }
    // The named onSignIn argument selects the stateless overload; a tap only sets the flag.
    SignInPrompt(
        message = message,
        onSignIn = { signingIn = true },
        modifier = modifier,
    )
    if (signingIn) {
        // On success the flag is cleared before the caller's onSignedIn runs, so the sheet leaves
        // in the same recomposition the caller reacts in.
        SignInSheet(
            actions = actions,
            backendUrl = backendUrl,
            onDismiss = { signingIn = false },
            onSignedIn = {
                signingIn = false
                onSignedIn()
            },
        )
    }
}

/** Stateless variant: the caller decides what [onSignIn] does. */
@Composable
fun SignInPrompt(
    message: String,
    onSignIn: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(
            text = message,
            style = AppTheme.Typography.subheadline,
            color = AppTheme.Palette.textSecondary,
        )
        // When onSignIn is null the button still renders but a tap does nothing.
        AppButton(
            onClick = { onSignIn?.invoke() },
            variant = ButtonVariant.Secondary,
        ) {
            // The null content description leaves the label text to describe the button.
            AppIcon(
                Lucide.UserRoundCheck,
                null,
                font = AppTheme.Typography.body,
            )
            Spacer(Modifier.width(AppTheme.Spacing.microPlus))
            AppText(
                text = "Sign in",
                style = AppTheme.Typography.body,
            )
        }
    }
}
