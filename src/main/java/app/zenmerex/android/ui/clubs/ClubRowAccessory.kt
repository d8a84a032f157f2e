/*
 * Defines the closed set of accessories a club row can carry; only Count holds data.
 */
package app.zenmerex.android.ui.clubs

sealed interface ClubRowAccessory {
    data object Chevron : ClubRowAccessory

    data object External : ClubRowAccessory

    /** Shows a number. */
    data class Count(
        val count: Int,
    ) : ClubRowAccessory

    data object None : ClubRowAccessory
}
