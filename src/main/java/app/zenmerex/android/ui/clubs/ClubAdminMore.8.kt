package app.zenmerex.android.ui.clubs

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Share

/**
 * Shows a link as its host, with the path (if any) on its own line; accessibility services
 * get the full URL instead.
 */
@Composable
fun ClubLinkText(
    url: String,
    modifier: Modifier = Modifier,
    style: TextStyle = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.SemiBold)
) {
    val (host, path) = linkParts(url)
    // This replaces the semantics of both text lines, so a screen reader announces the full URL
    // once instead of the host and path as separate pieces.
    Column(modifier = modifier.clearAndSetSemantics { contentDescription = url }) {
        AppText(host, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // An empty path shows only the host line.
        if (path.isNotEmpty()) {
            AppText(path, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Per-link icon affordances: copy to clipboard and share via the system chooser.
 */
@Composable
fun LinkActions(url: String, noun: String) {
    val clipboard: ClipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    Row {
        LinkGlyph(Lucide.Copy, "Copy the $noun") { clipboard.setText(AnnotatedString(url)) }
        LinkGlyph(Lucide.Share, "Share the $noun") {
            val send = Intent(Intent.ACTION_SEND).apply {
                // Sending the URL as plain text lets the chooser offer any app that accepts text.
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }
            // A failed share start, such as no activity able to take the chooser, is caught and
            // dropped, so the tap does nothing visible.
            runCatching { context.startActivity(Intent.createChooser(send, null)) }
        }
    }
}
