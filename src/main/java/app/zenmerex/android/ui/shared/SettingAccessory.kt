package app.zenmerex.android.ui.shared

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** The trailing accessory of a settings row. */
sealed interface SettingAccessory {
    /** No accessory. */
    data object None : SettingAccessory

    /** A chevron leading on to another screen. */
    data object Chevron : SettingAccessory

    /** Marks a row that leaves the app. */
    data object External : SettingAccessory

    /** A bare tally. */
    data class Count(val count: Int) : SettingAccessory

    /** A state shown as an icon drawn in a colour. */
    data class State(val icon: ImageVector, val colour: Color) : SettingAccessory
}
