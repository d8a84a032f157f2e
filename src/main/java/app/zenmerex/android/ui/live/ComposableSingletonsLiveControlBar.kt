/*
 * Holds the contents of the control-bar buttons as top-level composable lambda instances, so each
 * is built once and reused on every recomposition rather than recreated. Label entries pass a
 * Lucide icon, a text and a typography style to the RowScope extension LabelContent. Glyph entries
 * pass only an icon and true to Glyph.
 */
package app.zenmerex.android.ui.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.ui.shared.AppTheme
import com.composables.icons.lucide.Ellipsis
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pause
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.SkipForward
import com.composables.icons.lucide.Square

/**
 * The integer is the key composableLambdaInstance stores the lambda under, and false leaves it
 * untracked. The cast exposes it as a function of RowScope, Composer and change flags, which is
 * the shape Row content slots take.
 */
internal val nextLabelContent = composableLambdaInstance(
        1404537283,
        false,
        @Composable { it: RowScope ->
            it.LabelContent(
                Lucide.SkipForward,
                "Next",
                AppTheme.Typography.headline
            )
        }) as Function3<RowScope, Composer, Int, Unit>

internal val moreGlyphContent = composableLambdaInstance(
        1505204056,
        false,
        @Composable { it: RowScope ->
            Glyph(
                Lucide.Ellipsis,
                true
            )
        }) as Function3<RowScope, Composer, Int, Unit>

internal val stopGlyphContent = composableLambdaInstance(
        -658517923,
        false,
        @Composable { it: RowScope ->
            Glyph(
                Lucide.Square,
                true
            )
        }) as Function3<RowScope, Composer, Int, Unit>

internal val stopLabelContent = composableLambdaInstance(
        299008054,
        false,
        @Composable { it: RowScope ->
            it.LabelContent(
                Lucide.Square,
                "Stop",
                AppTheme.Typography.headline
            )
        }) as Function3<RowScope, Composer, Int, Unit>

/**
 * Unlike the other labels, this one uses the subheadline style made SemiBold through copy, so it
 * is set smaller than the headline-styled labels.
 */
internal val nextPhaseLabelContent = composableLambdaInstance(
        -410609398,
        false,
        @Composable { it: RowScope ->
            it.LabelContent(
                Lucide.SkipForward,
                "Next phase",
                AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold)
            )
        }) as Function3<RowScope, Composer, Int, Unit>

internal val resumeLabelContent = composableLambdaInstance(
        -1304544309,
        false,
        @Composable { it: RowScope ->
            it.LabelContent(
                Lucide.Play,
                "Resume",
                AppTheme.Typography.headline
            )
        }) as Function3<RowScope, Composer, Int, Unit>

/**
 * Like the other glyph entries, this ignores its RowScope parameter and shows no text.
 */
internal val pauseGlyphContent = composableLambdaInstance(
        -2015955736,
        false,
        @Composable { it: RowScope ->
            Glyph(
                Lucide.Pause,
                true
            )
        }) as Function3<RowScope, Composer, Int, Unit>
