package app.zenmerex.android.ui.library

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.QRCode
import app.zenmerex.android.sync.PublishResult
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import kotlin.math.floor

/** The blank space around the drawn code, in modules. */
private const val QUIET_MODULES = 1

/** QR edge length. */
private val QR_SIZE: Dp = 200.dp

/**
 * The body of the share sheet: title, drawn QR, readable code, and the
 * share trigger.
 *
 * - The QR is drawn from [QRCode]'s boolean matrix.
 * - Sharing goes through the [onShare] callback.
 *
 * [backendUrl] is the fallback string handed to [onShare] when the
 * result carries no URL.
 */
@Composable
fun ShareSheetView(
    result: PublishResult,
    modifier: Modifier = Modifier,
    backendUrl: String = "",
    onShare: (String) -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxSize().padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppText("Share workout", style = AppTheme.Typography.headline)

        // If the URL can't be encoded, nothing is drawn and no 200 dp space is held.
        QRCodeImage(text = result.url, modifier = Modifier.size(QR_SIZE))

        AppText(
            text = result.code,
            style = AppTheme.Typography.title2.copy(
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            ),
        )

        AppButton(
            onClick = { onShare(result.url.ifEmpty { backendUrl }) },
            variant = ButtonVariant.Primary,
            size = ButtonSize.Big,
            fullWidth = true,
        ) {
            AppText("Share…")
        }
    }
}

/**
 * The QR for [text], drawn from [QRCode]'s matrix onto a white field with
 * a one-module quiet zone. Empty while the input can't be encoded.
 */
@Composable
private fun QRCodeImage(text: String, modifier: Modifier = Modifier) {
    // Re-encodes only when text changes; a null matrix returns before Canvas, so nothing is
    // emitted.
    val matrix = remember(text) { QRCode.encode(text) } ?: return
    Canvas(modifier) {
        // White first, so the quiet zone and unset cells read as light on any background.
        drawRect(color = Color.White, topLeft = Offset.Zero, size = size)
        val ink = Color.Black
        // Example: a 21-module matrix plus one quiet module per side gives 23; on 600 px, module
        // is about 26.09 px.
        val totalModules = matrix.size + 2 * QUIET_MODULES
        // Using minDimension keeps modules square on a non-square canvas; leftover space falls
        // right or bottom.
        val module = size.minDimension / totalModules
        for (y in 0 until matrix.size) {
            for (x in 0 until matrix.size) {
                if (matrix[x, y]) {
                    // With module 26.09: cell x=0 spans floor 26 to 52, and the next starts at 52.
                    val left = (x + QUIET_MODULES) * module
                    val top = (y + QUIET_MODULES) * module
                    val right = (x + QUIET_MODULES + 1) * module
                    val bottom = (y + QUIET_MODULES + 1) * module
                    // Floor so adjacent modules tile with no hairline gaps.
                    drawRect(
                        color = ink,
                        topLeft = Offset(floor(left), floor(top)),
                        size = Size(floor(right) - floor(left), floor(bottom) - floor(top)),
                    )
                }
            }
        }
    }
}
