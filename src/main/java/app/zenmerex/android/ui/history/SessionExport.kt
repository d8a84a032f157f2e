package app.zenmerex.android.ui.history

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import app.zenmerex.android.domain.ExportFileName
import app.zenmerex.android.domain.FitEncoder
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.SessionSegment
import app.zenmerex.android.domain.SessionSegments
import app.zenmerex.android.domain.SessionSplits
import app.zenmerex.android.domain.Split
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.WorkoutActionRowLabel
import app.zenmerex.android.ui.shared.appPress
import com.composables.icons.lucide.FileDown
import com.composables.icons.lucide.Image
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Share
import java.io.File

/**
 * Export & share a session as a `.fit` activity file ([FitEncoder]) or a
 * shareable PNG of [SessionSummaryCard]. Files live in `cacheDir/exports`
 * (no storage permission needed) and reach the share sheet through
 * [FileProvider].
 *
 * The card composable is rasterized into a [Bitmap] by hosting it in a
 * temporary [ComposeView] attached to the caller's view tree.
 */
object SessionExport {
    const val FIT_MIME = "application/vnd.ant.fit"
    const val PNG_MIME = "image/png"

    /**
     * getUriForFile throws unless this authority belongs to a declared FileProvider whose paths
     * include exportsDir.
     */
    fun authority(context: Context): String = context.packageName + ".exports"

    fun exportsDir(context: Context): File =
        File(context.cacheDir, "exports").apply { mkdirs() }

    /** Encode the session to a `.fit` file on disk; returns the file. */
    fun writeFit(context: Context, session: Session): File {
        // The name comes from ExportFileName, so exporting the same session again overwrites the
        // earlier file.
        val file = File(exportsDir(context), ExportFileName.fit(session))
        file.writeBytes(FitEncoder.encode(session))
        return file
    }

    /** Write the bitmap as a PNG on disk; returns the file. */
    fun writePng(context: Context, session: Session, bitmap: Bitmap): File {
        val file = File(exportsDir(context), ExportFileName.png(session))
        // `use` closes the stream even when check throws. The "PNG encode failed" message then
        // surfaces as shareImage's error text.
        file.outputStream().use { out ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                "PNG encode failed"
            }
        }
        return file
    }

    /** A chooser intent granting read on the FileProvider uri. */
    fun shareIntent(context: Context, file: File, mime: String, title: String?): Intent {
        val uri = FileProvider.getUriForFile(context, authority(context), file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            if (title != null) putExtra(Intent.EXTRA_TITLE, title)
            // Read-grant flags cover the intent's data and ClipData uris, so the stream uri is
            // also placed in the clip.
            clipData = ClipData.newRawUri(file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, title).apply {
            // The chooser carries the grant too, so it reaches whichever target is picked.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /** Share several already-written files in one sheet. */
    fun shareFilesIntent(context: Context, files: List<File>, title: String?): Intent {
        val authority = authority(context)
        val uris = files.map { FileProvider.getUriForFile(context, authority, it) }
        // One file uses ACTION_SEND; two or more use ACTION_SEND_MULTIPLE.
        val send = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.first())
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }.apply {
            // Pick the MIME by what's in the set.
            type = when {
                files.all { it.extension == "png" } -> PNG_MIME
                files.all { it.extension == "txt" } -> "text/plain"
                else -> "*/*"
            }
            if (title != null) putExtra(Intent.EXTRA_TITLE, title)
            // Same clip data + read grant treatment as shareIntent, across
            // the whole set.
            if (uris.isNotEmpty()) {
                // The first uri seeds the clip and the rest are added as items, so the grant
                // covers every shared file.
                clipData = ClipData.newRawUri(files.first().name, uris.first()).apply {
                    for (file in uris.drop(1)) addItem(ClipData.Item(file))
                }
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, title).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * Write the FIT encoding and open the system share sheet for it.
     * Returns an error message, or null on success.
     */
    fun shareFit(context: Context, session: Session): String? =
        runCatching {
            // Any failure, from writing the file or from starting the activity, is returned as
            // text. A null message falls back to the generic one.
            context.startActivity(
                shareIntent(context, writeFit(context, session), FIT_MIME, null),
            )
        }.exceptionOrNull()?.let { it.message ?: "Couldn't export the session." }

    /**
     * Render `detail`'s card off-screen and open the share sheet with the
     * PNG. [host] is any attached view (the caller's root content view) —
     * it provides the window token / context / theme for the temporary
     * ComposeView; the card itself is measured at its intrinsic size
     * regardless of host size. Returns an error message, or null on success.
     */
    fun shareImage(context: Context, host: ViewGroup, detail: SessionDetail): String? {
        val title = detail.templateTitle ?: "Free"
        // All render failures collapse to one message, including a null bitmap.
        val bitmap = runCatching {
            val splits = SessionSplits.extract(detail.session.recording)
            renderCard(
                host, detail.session, title, splits, detail.pb5kSeconds,
                segments = SessionSegments.build(detail.session, detail.runs),
            )
        }.getOrNull() ?: return "Couldn't render the image."
        return runCatching {
            val file = writePng(context, detail.session, bitmap)
            context.startActivity(
                shareIntent(
                    context, file, PNG_MIME,
                    detail.templateTitle?.let { "ZenmeRex · $it" } ?: "ZenmeRex workout",
                ),
            )
        }.exceptionOrNull()?.let { it.message ?: "Couldn't open the share sheet." }
    }

    /** Card rendered at 3×. */
    const val CARD_SCALE = 3f

    fun renderCard(
        host: ViewGroup,
        session: Session,
        title: String,
        splits: List<Split>,
        pb5kSeconds: Int?,
        segments: List<SessionSegment> = emptyList(),
    ): Bitmap? = renderToBitmap(host, CARD_SCALE) {
        SessionSummaryCard(
            session = session,
            title = title,
            splits = splits,
            pb5kSeconds = pb5kSeconds,
            segments = segments,
        )
    }

    /**
     * Host [content] in a temporary ComposeView attached to [host], draw it
     * into a bitmap at [scale]×, and detach. [size] = the content's logical
     * (dp) size forces a fixed measure; null wraps content.
     */
    fun renderToBitmap(
        host: ViewGroup,
        scale: Float,
        size: DpSize? = null,
        content: @Composable () -> Unit,
    ): Bitmap? {
        val context = host.context
        val compose = ComposeView(context).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindow,
            )
            setContent {
                // Density(scale, 1f) maps each dp to `scale` pixels and pins font scale at 1, so
                // the card's pixel size ignores the device density and the user's font size. At
                // 3×, a 360 dp wide card gives a 1080 px bitmap.
                CompositionLocalProvider(
                    LocalDensity provides Density(scale, 1f),
                ) { content() }
            }
        }
        // The ComposeView only composes once attached to a window.
        host.addView(compose, 0, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        return try {
            if (size == null) {
                val wrap = View.MeasureSpec.makeMeasureSpec(
                    0, View.MeasureSpec.UNSPECIFIED,
                )
                // UNSPECIFIED on both axes lets the content take its intrinsic size, whatever the
                // host's size.
                compose.measure(wrap, wrap)
            } else {
                // A fixed dp size becomes exact pixels at the render scale, truncated: 400 dp × 3
                // = 1200 px.
                compose.measure(
                    View.MeasureSpec.makeMeasureSpec(
                        (size.width.value * scale).toInt(), View.MeasureSpec.EXACTLY,
                    ),
                    View.MeasureSpec.makeMeasureSpec(
                        (size.height.value * scale).toInt(), View.MeasureSpec.EXACTLY,
                    ),
                )
            }
            val w = compose.measuredWidth
            val h = compose.measuredHeight
            // A zero-sized measure yields null rather than a bitmap. shareImage reports that as
            // "Couldn't render the image."
            if (w <= 0 || h <= 0) null
            else {
                // The view must be laid out before draw, or it draws nothing at the measured size.
                compose.layout(0, 0, w, h)
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    .also { compose.draw(Canvas(it)) }
            }
        } finally {
            // Runs even when measuring or drawing throws, so the temporary view never stays in the
            // caller's tree. Detaching also disposes its composition through
            // DisposeOnDetachedFromWindow.
            host.removeView(compose)
        }
    }
}

/**
 * Upper bound only; the alert can be narrower on small windows.
 */
private val ALERT_WIDTH: Dp = 320.dp

@Composable
fun ExportFailedAlert(message: String, onDismiss: () -> Unit) {
    // Back presses and outside taps call the same onDismiss as OK, so callers handle one dismissal
    // path.
    Dialog(onDismissRequest = onDismiss) {
        // Clip precedes background so the fill takes the rounded shape; padding follows it so the
        // inset stays inside the filled area.
        Column(
            modifier = Modifier
                .widthIn(max = ALERT_WIDTH)
                .clip(AppTheme.Shape.continuous(AppTheme.Radius.card))
                .background(AppTheme.Palette.surfaceOpaque)
                .padding(AppTheme.Spacing.md),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText("Export failed", style = AppTheme.Typography.headline)
            AppText(message, style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary)
            AppButton("OK", onClick = onDismiss, variant = ButtonVariant.Secondary)
        }
    }
}

/**
 * The session detail's share button: a menu offering the FIT file or the summary card image
 * through [SessionExport]; a failure shows [ExportFailedAlert].
 */
@Composable
fun SessionShareMenu(detail: SessionDetail) {
    val context = LocalContext.current
    val host = LocalView.current.rootView as ViewGroup
    var open by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    Box(contentAlignment = Alignment.TopStart) {
        AppBarButton(Lucide.Share, "Share", onClick = { open = true })
        AppDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            WorkoutActionRowLabel(
                title = "FIT file",
                icon = Lucide.FileDown,
                modifier = Modifier
                    .appPress(AppPress.Row) { open = false; failure = SessionExport.shareFit(context, detail.session) }
                    .padding(horizontal = AppTheme.Spacing.md),
            )
            WorkoutActionRowLabel(
                title = "Image",
                icon = Lucide.Image,
                modifier = Modifier
                    .appPress(AppPress.Row) { open = false; failure = SessionExport.shareImage(context, host, detail) }
                    .padding(horizontal = AppTheme.Spacing.md),
            )
        }
    }
    failure?.let { ExportFailedAlert(it) { failure = null } }
}
