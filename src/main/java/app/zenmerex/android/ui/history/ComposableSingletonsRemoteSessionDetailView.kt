/*
 * Builds the full-detail download button's label once as a composable row fragment: an icon, a
 * narrow spacer, and the text, with icon and text both given the shared button label style.
 */
package app.zenmerex.android.ui.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.buttonLabelStyle
import com.composables.icons.lucide.CloudDownload
import com.composables.icons.lucide.Lucide

/**
 * maxLines = 1 keeps the label on a single line, so a narrow button does not grow taller.
 * TextAlign.Center centres the text within its own bounds.
 */
internal object ComposableSingletonsRemoteSessionDetailView {
    /** Label of the full-detail download button. */
    @JvmField
    val downloadLabel: @Composable RowScope.() -> Unit = {
        AppIcon(vector = Lucide.CloudDownload, contentDescription = null, font = buttonLabelStyle)
        Spacer(modifier = Modifier.width(AppTheme.Spacing.microPlus))
        AppText(
            text = "Download full detail",
            style = buttonLabelStyle,
            maxLines = 1,
            textAlign = TextAlign.Center,
        )
    }
}
