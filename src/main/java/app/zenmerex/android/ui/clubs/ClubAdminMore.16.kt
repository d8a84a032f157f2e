package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme

// Text field used in the club admin sheets; shows the prompt while the value is empty.
@Composable
private fun SheetTextField(
    value: String,
    onChange: (String) -> Unit,
    prompt: String,
    label: String,
    singleLine: Boolean,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
) {
    // Multi-line fields start two lines tall and grow to at most five. Single-line fields stay one
    // line.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        textStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textPrimary),
        keyboardOptions = KeyboardOptions(capitalization = capitalization),
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 2,
        maxLines = if (singleLine) 1 else 5,
        cursorBrush = SolidColor(AppTheme.Palette.accent),
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The prompt shows only while value is empty and goes away with the first typed
                // character.
                if (value.isEmpty()) AppText(prompt, style = AppTheme.Typography.body, color = AppTheme.Palette.labelTertiary)
                // The decoration box must call inner exactly once or no editable text appears. It
                // is drawn after the prompt so typed text sits above it.
                inner()
            }
        },
    )
}

// Shared head section of the club pages, keyed "head".
fun LazyListScope.clubPageHead(content: @Composable () -> Unit) {
    // Calling this twice in one list repeats the key "head", which LazyList rejects at runtime.
    item("head") {
        Box(Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md), contentAlignment = Alignment.TopStart) { content() }
    }
}
