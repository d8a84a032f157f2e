package app.zenmerex.android.ui.shared

import androidx.compose.ui.layout.LayoutCoordinates

/** A mutable holder for reported layout coordinates. */
private class Reported {
    /**
     * A plain field, not state, so writing it triggers no recomposition.
     */
    var coordinates: LayoutCoordinates? = null
}
