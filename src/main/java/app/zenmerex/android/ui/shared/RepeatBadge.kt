package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * The `Nx` count badge on a repeat block, described to accessibility services as
 * "Repeated N times".
 */
@Composable
fun RepeatBadge(count: Int, modifier: Modifier = Modifier) {
    // The visible text is only the count, so the semantics give screen readers a full phrase.
    BandSlabCount(
        text = "${count}×",
        modifier = modifier.semantics { contentDescription = "Repeated $count times" },
    )
}
