package app.zenmerex.android.ui.settings

// Gate for the ConnectionGuideView auto-scroll: passes once the top offset is known.
internal suspend fun topValueCheck(value: Int?): Boolean = value != null
