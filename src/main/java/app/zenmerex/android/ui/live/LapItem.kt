package app.zenmerex.android.ui.live

import androidx.compose.ui.unit.Dp

/** Flattened list item: lap header rows and lap body rows. */
private sealed class LapItem {
    /**
     * Both item kinds carry a gap, so spacing needs no type check.
     */
    abstract val gap: Dp

    data class Header(
        val name: String,
        override val gap: Dp,
    ) : LapItem()

    data class Body(
        val row: LapListModel.Row,
        override val gap: Dp,
    ) : LapItem()
}
