package app.zenmerex.android.ui.clubs

import android.content.Context
import android.net.Uri
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncError
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun uploadClubPicture(api: SyncClient, clubId: UUID, context: Context, uri: Uri) {
    // JPEG-encode off the main thread; an unreadable picture is reported
    // as a SyncError.Encoding.
    val bytes = withContext(Dispatchers.IO) {
        encodeJpeg(context, uri)
    } ?: throw SyncError.Encoding(ClubPictureUpload.Unreadable())
    // This line is reached only when encoding returned bytes; a null result throws first, so an
    // unreadable picture is never uploaded.
    api.uploadClubImage(clubId, bytes)
}

private suspend fun encodeJpeg(context: Context, uri: Uri): ByteArray? {
    // Null stream yields null; use closes the stream even when reading throws.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    return ClubPictureUpload.jpeg(bytes)
}
