/*
 * Maps each button size to its height, horizontal padding and text style from the AppTheme tokens,
 * each picked by an exhaustive when over the three constants.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

/** The three fixed button sizes. */
enum class ButtonSize {
    Small,

    Regular,

    Big,

    ;

    val height: Dp
        get() = when (this) {
            Small -> AppTheme.ControlHeight.sm
            Regular -> AppTheme.ControlHeight.md
            Big -> AppTheme.ControlHeight.primary
        }

    val horizontalPadding: Dp
        get() = when (this) {
            Small -> AppTheme.Spacing.sm
            Regular -> AppTheme.Spacing.md
            Big -> AppTheme.Spacing.lg
        }

    val textStyle: TextStyle
        /**
         * Unlike height and padding, this getter is composable, so it can be read only from
         * composable code.
         */
        @Composable get() = when (this) {
            Small -> AppTheme.Typography.buttonSmall
            Regular -> AppTheme.Typography.buttonRegular
            Big -> AppTheme.Typography.buttonBig
        }
}
