/*
 * Builds the spoken cue for an interval: a role word, then its duration, then, for work intervals
 * only, a target in the chosen metric, ending with a period. Open intervals skip duration and
 * target and prompt the user to tap Next instead.
 */
package app.zenmerex.android.domain

fun PreparedInterval.spokenText(pb5kSeconds: Int?, display: MetricDisplay): String {
    val role = if (kind == IntervalKind.Work) when (role) {
        SegmentRole.Warmup -> "Warm up"
        SegmentRole.Cooldown -> "Cool down"
        SegmentRole.Main -> "Work"
    } else "Rest"
    // Checked before spokenDuration, so that function's "free row" branch is never reached from
    // here.
    if (duration == app.zenmerex.android.domain.Duration.Open) return "$role. Free row — tap Next when done."
    val what = spokenDuration(duration)
    var text = "$role. $what"
    if (kind == IntervalKind.Work) {
        val target = spokenTarget(target, pb5kSeconds, display)
        if (target != null) text += " at $target"
    }
    return "$text."
}

/**
 * Returns null, dropping the " at" phrase, for no target, a heart-rate zone, or a null watts or
 * pace conversion; a stroke rate of 24 reads "24 strokes per minute".
 */
private fun spokenTarget(target: app.zenmerex.android.domain.Target?, pb5kSeconds: Int?, display: MetricDisplay): String? {
    if (target == null) return null
    if (target is app.zenmerex.android.domain.Target.StrokeRate) {
        return "${target.rate} strokes per minute"
    }
    if (target is app.zenmerex.android.domain.Target.HeartRateZone) {
        return null
    }
    return when (display) {
        MetricDisplay.Power -> target.displayWatts(pb5kSeconds)?.let { "$it watts" }
        MetricDisplay.Pace -> target.displayPace500(pb5kSeconds)?.let(SpeechFormat::pace)
    }
}

private fun spokenDuration(duration: app.zenmerex.android.domain.Duration): String = when (duration) {
    is app.zenmerex.android.domain.Duration.Time -> SpeechFormat.time(duration.seconds)
    is app.zenmerex.android.domain.Duration.Distance -> SpeechFormat.distance(duration.meters)
    app.zenmerex.android.domain.Duration.Open -> "free row"
}
