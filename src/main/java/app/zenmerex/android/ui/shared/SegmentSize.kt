package app.zenmerex.android.ui.shared

/** Size variants a segment is rendered at. */
enum class SegmentSize { Compact, Regular, Mini }
