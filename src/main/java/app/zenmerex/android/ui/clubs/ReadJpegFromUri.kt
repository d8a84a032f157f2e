package app.zenmerex.android.ui.clubs

import android.content.Context
import android.net.Uri

private suspend fun readJpegFromUri(context: Context, uri: Uri): ByteArray? {
    // Null stream yields null; use closes the stream even when reading throws.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    return ClubPictureUpload.jpeg(bytes)
}
