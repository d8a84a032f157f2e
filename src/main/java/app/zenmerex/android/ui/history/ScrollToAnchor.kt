package app.zenmerex.android.ui.history

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Brings anchors[index] into view; does nothing when there is no anchor
 * at that index.
 */
internal suspend fun scrollToAnchor(
    anchors: List<BringIntoViewRequester>,
    index: Int,
) {
    // getOrNull yields null for negative or too-large indices, so neither case throws.
    anchors.getOrNull(index)?.bringIntoView()
}

/** One scroll anchor per session segment, in segment order. */
internal typealias StepAnchors = BringIntoViewRequester

/** Scrolls the segment at [index] into view, as a block the caller launches. */
internal suspend fun anchorScrollBlock(anchors: List<StepAnchors>, index: Int) {
    scrollToAnchor(anchors, index)
}
