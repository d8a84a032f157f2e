/*
 * Lists intensity band tokens, from Hatched through colour bands to Unplaceable.
 */
package app.zenmerex.android.ui.shared

enum class IntensityBandToken {
    Hatched,
    Grey,
    Blue,
    Green,
    Lime,
    Orange,
    Red,
    Unplaceable,
}
