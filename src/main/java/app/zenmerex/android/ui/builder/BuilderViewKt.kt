package app.zenmerex.android.ui.builder

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import app.zenmerex.android.domain.WorkoutDescription
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import kotlinx.coroutines.delay

// Debounced commit: after 300ms without typing the saved form of the text is
// passed to onDraftChange. When the draft's description changes from outside,
// the local text is re-seeded from it unless it already matches.
@Composable
@Suppress("ComposeContentEmitterReturningValues")
private fun DescriptionField(draft: WorkoutTemplate, onDraftChange: (WorkoutTemplate) -> Unit) {
   // Keyed on draft.id so switching templates starts from that template's description.
   var text by remember(draft.id) { mutableStateOf(draft.description ?: "") }
   LaunchedEffect(draft.description) {
      // Compares the saved form, not the raw text, so our own commit coming back does not reset
      // what is being typed.
      if (WorkoutDescription.forSaving(text) != draft.description) { text = draft.description ?: "" }
   }
   // Read through rememberUpdatedState so the delayed commit copies the current draft; otherwise
   // edits to other fields made during the wait would be lost.
   val latest by rememberUpdatedState(draft)
   // Keyed on text, so each keystroke cancels the pending delay and only the last pause commits.
   LaunchedEffect(text) {
      delay(300)
      val saved = WorkoutDescription.forSaving(text)
      // Skipped when nothing changed, so a pause without edits sends no update.
      if (latest.description != saved) onDraftChange(latest.copy(description = saved))
   }
   BasicTextField(
      value = text,
      onValueChange = { text = WorkoutDescription.capped(it) },
      textStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textSecondary),
      cursorBrush = SolidColor(AppTheme.Palette.accent),
      modifier = Modifier
         .fillMaxWidth()
         .padding(top = AppTheme.Spacing.xs)
         .semantics { contentDescription = "Description" },
      decorationBox = { inner ->
         Box(contentAlignment = Alignment.TopStart) {
            if (text.isEmpty()) {
               AppText(
                  "Description (optional)", style = AppTheme.Typography.body,
                  color = AppTheme.Palette.textTertiary,
               )
            }
            inner()
         }
      },
   )
}
