package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.Lucide

/**
 * A screen header with a back button, a title and optional trailing content.
 */
@Composable
public fun AppBackButton(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The leading slot is always the chevron button wired to onBack; callers can only supply
    // trailing content.
    ScreenHeaderRow(
        modifier = modifier,
        title = title,
        leading = { AppBarButton(Lucide.ChevronLeft, "Back", onBack) },
        trailing = trailing,
    )
}
