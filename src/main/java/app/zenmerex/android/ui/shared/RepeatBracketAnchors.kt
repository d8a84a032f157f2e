package app.zenmerex.android.ui.shared

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/** Layout anchors the bracket drawer consumes. Rects from [local] are in the
 *  host's coordinate space. */
private class RepeatBracketAnchors {
    /** The cell container; Rects are relative to it. */
    var host by mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy())

    /**
     * neverEqualPolicy notifies readers on every assignment, even when the same coordinates object
     * is reported again after moving.
     */
    var start by mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy())

    var first by mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy())

    var end by mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy())

    /** [child] in the host's local space, or null while either is missing or unattached. */
    fun local(child: LayoutCoordinates?): Rect? {
        val host = host ?: return null
        // Both sides must be attached before one can be measured against the other.
        if (child == null || !child.isAttached || !host.isAttached) return null
        // clipBounds = false keeps the child's full box even where it is clipped.
        return host.localBoundingBoxOf(child, clipBounds = false)
    }
}
