package app.zenmerex.android.ui.shared

/**
 * How a pressable responds to touch.
 */
public enum class AppPress {
    Row,
    Tile,
    Glyph,
    Quiet,
    Cell,
    Fold,
}
