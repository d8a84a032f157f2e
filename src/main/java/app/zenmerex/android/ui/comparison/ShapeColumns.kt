package app.zenmerex.android.ui.comparison

import androidx.compose.ui.unit.dp

/** Fixed column widths for the shape-detail pieces table: the number column and the chevron column. */
internal object ShapeColumns {
    /**
     * Fixed widths keep these two columns aligned on every row.
     */
    val NUM = 46.dp
    val CHEV = 28.dp
}
