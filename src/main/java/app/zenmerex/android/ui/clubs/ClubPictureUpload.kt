package app.zenmerex.android.ui.clubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/**
 * The club-picture pipeline: downscale to ≤ 1600 px on the long edge, then JPEG
 * quality-stepped until the payload fits the 2 MB cap.
 */
object ClubPictureUpload {
    private const val LONGEST = 1600
    const val MAX_BYTES = 2 * 1024 * 1024

    /**
     * Decode → downscale → quality-step; the first encoding ≤ [MAX_BYTES] wins.
     * Returns null when the decode failed or no quality fits.
     */
    fun jpeg(data: ByteArray): ByteArray? {
        // Null here covers bytes that are not a decodable image.
        val image = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        val longest = Math.max(image.width, image.height)
        // Example: 4000×3000 gives scale 0.4, so 1600×1200. Images already within the limit keep
        // their size.
        val scale = if (longest > LONGEST) LONGEST.toDouble() / longest else 1.0
        val resized =
            if (scale < 1.0) {
                Bitmap.createScaledBitmap(
                    image,
                    Math.round(image.width * scale).toInt(),
                    Math.round(image.height * scale).toInt(),
                    true,
                )
            } else {
                image
            }
        // Each lower quality shrinks the payload. If even 40 exceeds MAX_BYTES, the caller gets
        // null.
        for (quality in intArrayOf(85, 70, 55, 40)) {
            val out = ByteArrayOutputStream()
            resized.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (out.size() <= MAX_BYTES) return out.toByteArray()
        }
        return null
    }

    class Unreadable : Exception("That picture could not be read.")
}
