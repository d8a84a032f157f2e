package app.zenmerex.android.ui.comparison

/** Order the pieces table. */
internal enum class ShapeSort { Best, Date }
