package app.zenmerex.android.ui.shared

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import app.zenmerex.android.domain.BrandColour
import java.util.UUID

/**
 * Base URL club pictures are resolved against. Null until it is provided.
 */
val LocalClubImageBase = staticCompositionLocalOf<String?> { null }

/**
 * A club's picture at a given diameter: the uploaded image cropped to a circle
 * when there is one, initials on the club colour otherwise, inside a ring in
 * the club colour.
 *
 * `hasImage` says whether a picture exists. It defaults to true, so the
 * picture is tried, and a club without one shows its initials.
 *
 * Fetched and cached by [ClubImages].
 */
@Composable
fun ClubPicture(
    clubID: UUID,
    name: String,
    colour: String? = null,
    hasImage: Boolean = true,
    size: Dp = AppTheme.ControlHeight.md,
    modifier: Modifier = Modifier,
    imageVersion: String? = null,
) {
    val base = LocalClubImageBase.current
    val url = ClubImages.url(base, clubID, hasImage, imageVersion)
    // The uploaded image wins when it arrives; until then — and always, when
    // there is none or it could not be had — the initials.
    val image = remember(url) { mutableStateOf(url?.let(ClubImages::cached)) }
    LaunchedEffect(url) {
        // A cached image skips the load. A null load result keeps the initials, and a new url
        // cancels this load.
        if (url != null && image.value == null) image.value = ClubImages.load(url)
    }
    // A dp diameter grows with the font scale, so the circle scales with the
    // text that sits by it.
    val fontScale = LocalDensity.current.fontScale
    // For example, 40.dp at font scale 1.3 gives 52.dp.
    val diameter = size * fontScale
    // The club colour tints the initials and the ring; a club with none falls
    // back to the accent for the initials and the separator for the ring.
    val adopted = BrandColour.color(colour)
    val tint = adopted ?: AppTheme.Palette.accent
    // Two rings: paper under the colour.
    val paper = AppTheme.Palette.card
    // The separator ring is used only when no colour is given; a colour that BrandColour turns
    // into null still gets an accent ring.
    val ring = if (colour == null) AppTheme.Palette.separator else tint
    val pic = AppTheme.ClubPic

    Box(
        modifier
            .size(diameter)
            .semantics(mergeDescendants = true) { contentDescription = name }
            .drawWithContent {
                // The content is drawn first so both rings lie over the clipped picture.
                drawContent()
                // Stroke runs along the path, a half inside and a half out, so
                // each radius is pulled in by half its stroke width.
                val canvas = this.size
                val centre = canvas.minDimension / 2
                drawCircle(
                    paper,
                    radius = centre - pic.paperRing.toPx() / 2,
                    style = Stroke(width = pic.paperRing.toPx()),
                )
                drawCircle(
                    ring,
                    radius = centre + pic.colourRingBleed.toPx() - pic.colourRing.toPx() / 2,
                    style = Stroke(width = pic.colourRing.toPx()),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Only this inner box is clipped, so the rings drawn by the outer box are not cut by it.
        Box(
            Modifier
                .size(diameter)
                .clip(CircleShape)
                .drawWithContent {
                    drawContent()
                    // White gloss gathering at the upper left and fading out
                    // towards the lower right: lit from above.
                    drawCircle(
                        Brush.linearGradient(
                            0f to Color.White.copy(pic.glossNear),
                            pic.glossMidStop to Color.White.copy(pic.glossMid),
                            pic.glossReach to Color.White.copy(0f),
                            start = Offset.Zero,
                            end = Offset(this@drawWithContent.size.width, this@drawWithContent.size.height),
                        ),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // This pic is the loaded image, not the AppTheme.ClubPic sizes used for the rings
            // above.
            val pic = image.value
            if (pic != null) {
                // Its description is null because the outer semantics already reads the club name
                // once.
                Image(pic, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                InitialsAvatar(name, tint = tint)
            }
        }
    }
}
