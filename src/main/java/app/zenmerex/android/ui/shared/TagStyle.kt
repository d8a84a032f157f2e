package app.zenmerex.android.ui.shared

/** The tag's shape: [Capsule] or [Inline]. */
enum class TagStyle { Capsule, Inline }
