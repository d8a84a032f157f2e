package app.zenmerex.android.ui.shared

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composable lambdas for the app component gallery: a card with a split row
// and an error footnote, plus the cancel and done app bar buttons.
public object `ComposableSingletons$AppComponentGalleryKt` {
  private val `lambda$1292800770`: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.fillMaxWidth().appCard(),
      verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth().height(40.dp),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Both boxes weigh 1f, so they split equally the width left after the vertical divider and
        // the two sm gaps.
        Box(
          modifier = Modifier.weight(1f),
          contentAlignment = Alignment.Center,
        ) {
          AppText("Left")
        }
        HairlineDivider(orientation = Orientation.Vertical)
        Box(
          modifier = Modifier.weight(1f),
          contentAlignment = Alignment.Center,
        ) {
          AppText("Right")
        }
      }
      HairlineDivider()
      // This box has no content; its 44.dp height gives the error footnote overlay an area to draw
      // in.
      Box(
        modifier = Modifier.fillMaxWidth().height(44.dp)
            .errorFootnoteOverlay("Failed to load: server unreachable"),
      )
    }
  }

  /**
   * The onClick is empty, so this gallery button does nothing when tapped; the Done button below
   * does the same.
   */
  private val `lambda$-1060322640`: @Composable () -> Unit = {
    AppBarButton(
      text = "Cancel",
      onClick = {
      },
    )
  }

  private val `lambda$205748145`: @Composable () -> Unit = {
    AppBarButton(
      text = "Done",
      onClick = {
      },
    )
  }
}
