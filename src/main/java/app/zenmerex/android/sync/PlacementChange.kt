/*
 * Each placement change is one case of a sealed type, so a `when` over it can cover every case.
 */
package app.zenmerex.android.sync

/** One change to one placement. */
sealed interface PlacementChange {
    /**
     * One shared object, since an add carries no data.
     */
    data object Add : PlacementChange

    data class Move(val to: Int) : PlacementChange

    data class FollowSeries(val mode: ReleaseMode?) : PlacementChange

    data class Dates(val opens: DayField, val closes: DayField) : PlacementChange
}
