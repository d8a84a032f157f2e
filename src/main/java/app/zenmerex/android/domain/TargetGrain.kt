package app.zenmerex.android.domain

import kotlin.ranges.coerceIn

/**
 * Stepping and seeding targets for a chosen [StepTargetKind], and the compact value chip a bucket shows.
 */
object TargetGrain {

    /**
     * Step an existing [target] up or down by [direction], keeping its kind.
     *
     * For a kind that is not editable (``none``) the target is returned unchanged.
     */
    fun nudge(target: Target?, direction: Int): Target? {
        // A missing target stays missing; nudging never creates one.
        if (target == null) return null
        return when (StepTargetKind.of(target)) {
            StepTargetKind.None -> target
            StepTargetKind.Pace -> Target.Pace(PaceTargetEdit.nudge(target.paceSecondsPer500m ?: 110.0, direction))
            // The offset moves one second per step and is held to ±30 s, so 30 nudged up stays 30.
            StepTargetKind.PaceRelative -> Target.PaceRelativeTo5k(
                ((target.paceRelativeTo5kSeconds ?: 0) + direction).coerceIn(-30, 30),
            )
            // Power moves 5 W per unit of direction, clamped to 0–999: 200 up gives 205, and 997
            // up gives 999.
            StepTargetKind.Power -> Target.Watts(((target.watts ?: 200) + 5 * direction).coerceIn(0, 999))
            // Both percentage kinds step by one point within 0–300.
            StepTargetKind.PowerRelative -> Target.WattsRelativeTo5k(
                ((target.wattsPercentOf5k ?: 100) + direction).coerceIn(0, 300),
            )
            StepTargetKind.PowerFTP -> Target.WattsRelativeToFTP(
                ((target.wattsPercentOfFTP ?: 100) + direction).coerceIn(0, 300),
            )
            // Clamping comes after the step, so a stored rate outside 12–60 is pulled into range
            // on its first nudge.
            StepTargetKind.StrokeRate -> Target.StrokeRate(((target.strokeRate ?: 28) + direction).coerceIn(12, 60))
        }
    }

    /**
     * Seed a newly-chosen [kind] from whatever the bucket last carried, falling back to a default when
     * [previous] has no value of that kind. Returns null for ``none``.
     */
    fun seed(kind: StepTargetKind, previous: Target?): Target? = when (kind) {
        // These defaults match the fallbacks in nudge. Seeded values are not clamped.
        StepTargetKind.None -> null
        StepTargetKind.Pace -> Target.Pace(previous?.paceSecondsPer500m ?: 110.0)
        StepTargetKind.PaceRelative -> Target.PaceRelativeTo5k(previous?.paceRelativeTo5kSeconds ?: 0)
        StepTargetKind.Power -> Target.Watts(previous?.watts ?: 200)
        StepTargetKind.PowerRelative -> Target.WattsRelativeTo5k(previous?.wattsPercentOf5k ?: 100)
        StepTargetKind.PowerFTP -> Target.WattsRelativeToFTP(previous?.wattsPercentOfFTP ?: 100)
        StepTargetKind.StrokeRate -> Target.StrokeRate(previous?.strokeRate ?: 28)
    }

    /** A compact rendering of a target for a bucket chip: pace as `m:ss`, power via [PowerDisplay], etc. */
    fun valueLabel(target: Target?): String? {
        if (target == null) return null
        return when (StepTargetKind.of(target)) {
            StepTargetKind.None -> null
            StepTargetKind.Pace -> LiveFormat.mmss(target.paceSecondsPer500m ?: 0.0)
            StepTargetKind.PaceRelative -> target.authoredShort
            StepTargetKind.Power -> PowerDisplay.string(target.watts ?: 0)
            // Percent labels keep a space before the sign, e.g. "100 %".
            StepTargetKind.PowerRelative -> "${target.wattsPercentOf5k ?: 0} %"
            StepTargetKind.PowerFTP -> "${target.wattsPercentOfFTP ?: 0} %"
            StepTargetKind.StrokeRate -> "${target.strokeRate ?: 0} spm"
        }
    }
}
