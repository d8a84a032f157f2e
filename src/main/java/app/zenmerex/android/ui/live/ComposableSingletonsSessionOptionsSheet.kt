/*
 * Keeps the session options sheet's "Audio cues" row label as one composable lambda instance,
 * created once and reused across recompositions.
 */
package app.zenmerex.android.ui.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme

/**
 * with(it) is needed because weight exists only inside RowScope, and weight 1 lets the text take
 * the row's remaining width.
 */
internal val audioCuesLabelContent = composableLambdaInstance(
        -1358154265,
        false,
        @Composable { it: RowScope ->
            AppText(
                "Audio cues",
                with(it) { Modifier.weight(1.0f) },
                AppTheme.Typography.subheadline,
                AppTheme.Palette.textPrimary
            )
        }) as Function3<RowScope, Composer, Int, Unit>
