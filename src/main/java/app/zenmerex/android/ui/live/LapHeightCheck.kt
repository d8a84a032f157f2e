package app.zenmerex.android.ui.live

/** Whether a measured row height is positive. */
private suspend fun isPositiveHeight(height: Int): Boolean = height > 0
