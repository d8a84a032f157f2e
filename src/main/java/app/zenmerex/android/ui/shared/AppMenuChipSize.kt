package app.zenmerex.android.ui.shared

/**
 * The size of a menu chip.
 */
public enum class AppMenuChipSize { Regular, Compact }
