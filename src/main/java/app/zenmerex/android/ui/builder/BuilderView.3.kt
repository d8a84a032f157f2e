package app.zenmerex.android.ui.builder

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import kotlinx.coroutines.delay

@Composable
private fun TitleField(draft: WorkoutTemplate, onDraftChange: (WorkoutTemplate) -> Unit) {
    // Keyed on draft.id so switching templates discards the local text.
    var titleText by remember(draft.id) { mutableStateOf(draft.title) }
    // Pick up title changes coming from outside the field
    LaunchedEffect(draft.title) {
        if (draft.title != titleText) titleText = draft.title
    }
    // Lets the delayed effect read the newest draft without restarting when other fields change,
    // so the copy below keeps those edits.
    val latestDraft = rememberUpdatedState(draft)
    // Debounce edits before pushing them into the draft
    LaunchedEffect(titleText) {
        // Each keystroke changes titleText, which cancels this effect and restarts the 300 ms
        // wait, so only a pause in typing reaches onDraftChange.
        delay(300)
        // An outside title change syncs titleText first, so this finds them equal and sends
        // nothing back.
        if (latestDraft.value.title != titleText) {
            onDraftChange(latestDraft.value.copy(title = titleText))
        }
    }
    BasicTextField(
        value = titleText,
        onValueChange = { titleText = it },
        textStyle = AppTheme.Typography.pageTitle.copy(color = AppTheme.Palette.textPrimary),
        cursorBrush = SolidColor(AppTheme.Palette.accent),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                if (titleText.isEmpty()) {
                    AppText(
                        text = "Workout name",
                        style = AppTheme.Typography.pageTitle,
                        color = AppTheme.Palette.textTertiary
                    )
                }
                inner()
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Workout name" }
    )
}
