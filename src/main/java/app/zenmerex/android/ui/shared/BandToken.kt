/*
 * Translates each domain IntensityBand into its matching IntensityBandToken, which BandSlabValue
 * passes to the palette's band fill and label-ink lookups.
 */
package app.zenmerex.android.ui.shared

import app.zenmerex.android.domain.IntensityBand

/** Maps the [IntensityBand] to its [IntensityBandToken]. */
internal fun IntensityBand.token(): IntensityBandToken =
    when (this) {
        // Each band maps to the token of the same name; because this `when` is an expression with
        // no else branch, any new band must be given a branch here.
        IntensityBand.Hatched -> IntensityBandToken.Hatched
        IntensityBand.Grey -> IntensityBandToken.Grey
        IntensityBand.Blue -> IntensityBandToken.Blue
        IntensityBand.Green -> IntensityBandToken.Green
        IntensityBand.Lime -> IntensityBandToken.Lime
        IntensityBand.Orange -> IntensityBandToken.Orange
        IntensityBand.Red -> IntensityBandToken.Red
        IntensityBand.Unplaceable -> IntensityBandToken.Unplaceable
    }
