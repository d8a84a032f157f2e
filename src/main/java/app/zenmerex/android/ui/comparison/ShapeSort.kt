package app.zenmerex.android.ui.comparison

/** Order the pieces table. */
enum class ShapeSort { Best, Date }
