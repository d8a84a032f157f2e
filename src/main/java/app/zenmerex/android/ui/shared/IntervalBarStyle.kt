package app.zenmerex.android.ui.shared

// ── Interval-bar visual style ─────────────────────────────────────────────────

/// The visual style of the interval bar.
enum class IntervalBarStyle { Standard, InkBlocks }
