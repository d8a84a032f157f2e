package app.zenmerex.android.ui.builder

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import app.zenmerex.android.ui.shared.AppTheme

/**
 * The **AppSlider** — a capsule RAIL carrying a FILL that grows with the value
 * and a capsule THUMB, built from the Control tokens. The FILL color is
 * parametrized per use; the rail and thumb take the palette's slider colors.
 *
 * STATELESS: it renders `position ∈ 0..1` and reports taps and drags through
 * `onPositionChange` — the caller owns the value math. TalkBack gets `label`
 * as a content description, `value` as a state description, and a 0..1 range.
 */

/** The thumb's shadow elevation. */
private val SliderKnobElevation = 2.dp

@Composable
fun AppSlider(
    position: Double,
    onPositionChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    value: String? = null,
    fill: Color = AppTheme.Palette.textPrimary
) {
    val thumbW = AppTheme.Control.sliderThumbWidth
    val thumbH = AppTheme.Control.sliderThumbHeight
    val heightDp = AppTheme.Control.sliderHeight
    val rail = AppTheme.Palette.sliderTrack
    val knob = AppTheme.Palette.sliderKnob
    val density = LocalDensity.current
    // The gesture handlers outlive a recomposition, so they call the caller's latest callback.
    val latestOnPositionChange by rememberUpdatedState(onPositionChange)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(heightDp)
            .semantics {
                if (label != null) contentDescription = label
                if (value != null) stateDescription = value
                // Zero steps marks the range as continuous for TalkBack.
                progressBarRangeInfo = ProgressBarRangeInfo(position.toFloat(), 0f..1f, 0)
            },
        contentAlignment = Alignment.CenterStart
    ) {
        // Distance the thumb's left edge can move across the rail
        val travel = maxWidth - thumbW
        // Out-of-range positions are clamped, so the thumb and fill stay on the rail.
        val knobLeft = travel * position.coerceIn(0.0, 1.0).toFloat()

        // Maps a pointer x (px) to 0..1, measured from the thumb's center
        fun report(x: Float) {
            val travelPx = with(density) { travel.toPx() }
            // A rail no wider than the thumb leaves no travel, so the division would be by zero or
            // a negative. Input is ignored then.
            if (travelPx <= 0f) return
            val half = with(density) { (thumbW / 2).toPx() }
            // Subtracting half the thumb puts the pointer at the thumb's center, not its left
            // edge. With a 200dp rail and a 40dp thumb, travel is 160dp, so x=20dp gives 0, 100dp
            // gives 0.5 and 180dp gives 1.
            latestOnPositionChange(((x - half) / travelPx).coerceIn(0f, 1f).toDouble())
        }

        val drag = Modifier
            .pointerInput(travel) {
                // A tap reports once. A drag reports on every move, using only x.
                detectTapGestures { report(it.x) }
            }
            .pointerInput(travel) {
                detectHorizontalDragGestures { change, _ ->
                    report(change.position.x)
                }
            }

        // The gestures sit on the full-height box, so a touch anywhere across the slider's height
        // counts, not only on the thin rail.
        Box(
            modifier = drag
                .fillMaxWidth()
                .height(heightDp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Rail
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(AppTheme.Control.sliderTrackHeight)
                    .clip(AppTheme.Shape.continuous(AppTheme.Radius.pill))
                    .background(rail)
            )

            // Fill up to the thumb center
            Box(
                Modifier
                    .width(knobLeft + thumbW / 2)
                    .height(AppTheme.Control.sliderTrackHeight)
                    .clip(AppTheme.Shape.continuous(AppTheme.Radius.pill))
                    .background(fill)
            )

            // The thumb with a soft shadow under it
            Box(
                Modifier
                    .offset(x = knobLeft)
                    .size(thumbW, thumbH)
                    .shadow(SliderKnobElevation, AppTheme.Shape.continuous(AppTheme.Radius.pill))
                    .background(knob, AppTheme.Shape.continuous(AppTheme.Radius.pill))
            )
        }
    }
}
