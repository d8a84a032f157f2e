package app.zenmerex.android.domain

/** Target-type dispatch for a step row. The authorable target kinds are absolute + % of 5 k +
 *  % of FTP; the kind is chosen separately from the target's value. */
enum class StepTargetKind(val label: String, val chipLabel: String = label) {
    /**
     * chipLabel defaults to label; only None shortens it.
     */
    None("No target", chipLabel = "None"),
    Pace("Pace"),
    PaceRelative("Pace vs 5 km"),
    Power("Power"),
    PowerRelative("% of 5 km"),
    PowerFTP("% of FTP"),
    StrokeRate("Stroke rate"),
    ;

    companion object {
        /**
         * The first non-null field wins. A target with several fields set maps to the earliest one
         * checked, so pace beats power and relative beats absolute.
         */
        fun of(target: Target?): StepTargetKind = when {
            target == null -> None
            target.paceSecondsPer500m != null -> Pace
            target.paceRelativeTo5kSeconds != null -> PaceRelative
            target.wattsPercentOf5k != null -> PowerRelative
            target.wattsPercentOfFTP != null -> PowerFTP
            target.watts != null -> Power
            target.strokeRate != null -> StrokeRate
            // Heart-rate-zone targets have no authorable kind; see isUnauthorable.
            else -> None
        }

        /** True for heart-rate-zone targets, which can't be authored here. */
        fun isUnauthorable(target: Target?): Boolean = target?.heartRateZone != null
    }
}
