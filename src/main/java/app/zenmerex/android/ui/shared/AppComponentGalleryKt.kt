package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import app.zenmerex.android.domain.WorkoutTemplate

@Composable
private fun IntervalBarGroup(sampleTemplate: WorkoutTemplate) {
    Group("Interval bar — one component, two homes") {
        androidx.compose.foundation.layout.Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            BarRow("on white · channel, with the scale that labels it") {
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                ) {
                    // The bar and its scale both get 1080, so the scale labels the same timeline
                    // the bar draws.
                    IntervalBarView(sampleTemplate, 1080)
                    BarTimeScale(sampleTemplate, benchmark5kSeconds = 1080)
                }
            }
            BarRow("live · no channel, marker mid-rep, dim ahead") {
                // Six 120 s reps make 720 s, and 0.42 of that is 302.4 s, which puts the marker
                // 62.4 s into the third rep.
                IntervalBarView(
                    WorkoutTemplate(intervals = List(6) { IntervalStimulus(120, IntervalIntent.Threshold) }, name = "6x2min"),
                    progress = 0.42f,
                )
            }
            BarRow("nothing written · a rest, a warm-up, an unparsed import") { IntervalBarView(null) }
            BarRow("unplaceable · a fixed 250 W with no 5 km benchmark") {
                // No benchmark is passed here, so this template is shown without one.
                IntervalBarView(
                    WorkoutTemplate(
                        intervals = listOf(IntervalStimulus(200, IntervalIntent.Easy), IntervalStimulus(600, IntervalIntent.Threshold)),
                        name = "250W",
                    ),
                )
            }
            BarRow("dense · 20 × 30 s, every step still drawn") {
                IntervalBarView(
                    WorkoutTemplate(intervals = List(20) { IntervalStimulus(30, IntervalIntent.VO2Plus) }, name = "20x30s"),
                )
            }
        }
    }
}
