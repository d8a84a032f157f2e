package app.zenmerex.android.ui.shared

/** Which status a banner communicates — picks the banner's tint. */
enum class StatusTone { Working, Ready }
