package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.Target
import app.zenmerex.android.domain.WorkoutTemplate

import java.time.Instant
import java.util.UUID

/**
 * Places a caps label above its content, with xs spacing between the label and every child the
 * content emits.
 */
@Composable
private fun Group(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        CapsLabel(title)
        content()
    }
}

/**
 * uppercase() ignores the device locale, so the label reads the same whatever language the device
 * is set to.
 */
@Composable
private fun CapsLabel(text: String, color: Color = AppTheme.Palette.textSecondary, modifier: Modifier = Modifier) =
    AppText(text.uppercase(), modifier, AppTheme.Typography.capsLabel, color)

// -----------------------------------------------------------------------------
// Fixtures
// -----------------------------------------------------------------------------

fun galleryFiveK(): WorkoutTemplate = WorkoutTemplate(
    id = UUID.fromString("0E7A1E55-B0DE-0000-0000-000000005000"),
    title = "5000 m test",
    ergType = ErgType.Rower,
    blocks = listOf(
        Block(
            id = UUID.fromString("0E7A1E55-B10C-0000-0000-000000005000"),
            reps = 1,
            steps = listOf(
                BlockEntry.Work(
                    id = UUID.fromString("0E7A1E55-E27C-0000-0000-000000005000"),
                    target = Target.PaceRelativeTo5k(fractionPermille = 0),
                    duration = Duration.Distance(meters = 5_000),
                ),
            ),
        ),
    ),
    createdAt = Instant.EPOCH,
    modifiedAt = Instant.EPOCH,
    isBuiltIn = true,
)

/**
 * Default 5k pace for the gallery; callers can pass another value to RailStatesGallery instead.
 */
private const val GalleryPace5k: Double = 108.0

@Composable
fun RailStatesGallery(pace5k: Double = GalleryPace5k) {
    Column(
        modifier = Modifier.fillMaxWidth().appGround().padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
    ) {
        // The first three states share target 0.0 and differ only in actual, so any visual
        // difference among them comes from actual alone.
        RailState(
            title = "Harder than asked",
            pace5k = pace5k,
            target = 0.0,
            actual = -1.4,
        )
        RailState(
            title = "On target",
            pace5k = pace5k,
            target = 0.0,
            actual = 0.1,
        )
        RailState(
            title = "Easier than asked",
            pace5k = pace5k,
            target = 0.0,
            actual = 4.0,
        )
        // A null target covers the rail with no target while still supplying an actual value.
        RailState(
            title = "No target",
            pace5k = pace5k,
            target = null,
            actual = 1.2,
        )
    }
}
