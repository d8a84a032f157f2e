package app.zenmerex.android.ui.live

/** Appearance used while rowing: follow the app theme, or force light or dark. */
enum class RowingAppearance { FollowApp, AlwaysLight, AlwaysDark }
