package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.delay

/**
 * Shared modal for the editable-title pattern: an optional field up top, optional extra rows,
 * footer/error/note texts below, and a single icon+label action pinned to the bottom.
 */

/** Delay before the field is focused and the keyboard shown. */
private const val FOCUS_DELAY_MS = 300L

/** Gap between the sheet bar and the scrolling body. */
private val SHEET_BAR_BOTTOM_GAP = 10.dp

/**
 * Bottom inset of the window hosting the sheet body. When null, the action bar falls back to the
 * platform's safe-drawing bottom inset.
 */
val LocalWindowBottomInset = staticCompositionLocalOf<Dp?> { null }

/**
 * Root modifier for app-owned sheets: applies the safe-drawing insets (optionally including the
 * bottom edge with a minimum floor) plus the sheet's top gap, and styles the dialog's system bars
 * via [SheetBarInk].
 */
@Composable
fun Modifier.sheetWindowInsets(bottom: Boolean = true): Modifier {
    SheetBarInk()
    val guard = if (bottom) {
        // union takes the larger inset on each side. With a zero bottom inset the padding is
        // EDGE_FLOOR, and with a taller gesture bar the bar's inset wins.
        WindowInsets.safeDrawing.union(WindowInsets(bottom = ScreenEdges.EDGE_FLOOR))
    } else {
        // The bottom edge is left out so a caller that pads the bottom itself, like the action bar
        // in AskAndActSheetBody, doesn't get it twice.
        WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
    }
    return windowInsetsPadding(guard).padding(top = AppTheme.Control.sheetTopGap)
}

/**
 * Styles the system bars of the dialog window this composable lives in: light/dark bar icons
 * follow the theme, and in landscape the status bar is hidden (shown transiently by swipe).
 * Reads the dialog's window, not the activity's.
 */
@Composable
fun SheetBarInk() {
    val deckBehind = LocalIsDark.current
    val view = LocalView.current
    // Inside a Compose Dialog the view's parent supplies the dialog window. Anywhere else the cast
    // yields null and no bar styling is applied, so the activity window is never touched.
    val window = (view.parent as? DialogWindowProvider)?.window
    val landscape = isLandscapeLayout()
    // Re-runs whenever the theme, the window or the orientation changes. onDispose is empty, so
    // these bar settings stay on the window after the composable leaves.
    DisposableEffect(deckBehind, window, landscape) {
        if (window != null) {
            val bars = WindowCompat.getInsetsController(window, view)
            // Light appearance means dark icons, so they are chosen only when the deck behind is
            // not dark.
            bars.isAppearanceLightStatusBars = !deckBehind
            bars.isAppearanceLightNavigationBars = !deckBehind
            bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            val statusBars = WindowInsetsCompat.Type.statusBars()
            if (landscape) bars.hide(statusBars) else bars.show(statusBars)
        }
        onDispose { }
    }
}

/**
 * Shared editable-title modal shown in a full-size dialog.
 *
 * [field] is the editable slot; pass null for action-only modals. [extra] adds bespoke body rows.
 * [dismissTitle] labels the dismiss button in the sheet bar. [focusesField] focuses the field and
 * shows the keyboard once the sheet appears.
 */
@Composable
fun AskAndActSheet(
    title: String,
    footer: String,
    errorText: String?,
    note: String?,
    actionTitle: String,
    actionIcon: ImageVector,
    disabled: Boolean,
    busy: Boolean = false,
    dismissTitle: String = "Done",
    focusesField: Boolean = false,
    onDismiss: () -> Unit,
    action: () -> Unit,
    field: @Composable (() -> Unit)?,
    extra: @Composable () -> Unit = {},
) {
    // Without the platform default width, the dialog window spans the screen. With
    // decorFitsSystemWindows off, insets reach the content and sheetWindowInsets applies them.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        AskAndActSheetBody(
            title, footer, errorText, note, actionTitle, actionIcon, disabled, busy, dismissTitle,
            focusesField, onDismiss, action, field, extra, Modifier.fillMaxSize().sheetWindowInsets(bottom = false),
        )
    }
}

/**
 * The sheet layout only; the caller supplies the window insets through [modifier]. The action
 * bar's bottom padding comes from [LocalWindowBottomInset] when provided, otherwise from the
 * safe-drawing bottom inset.
 */
@Composable
fun AskAndActSheetBody(
    title: String,
    footer: String,
    errorText: String?,
    note: String?,
    actionTitle: String,
    actionIcon: ImageVector,
    disabled: Boolean,
    busy: Boolean = false,
    dismissTitle: String = "Done",
    focusesField: Boolean = false,
    onDismiss: () -> Unit,
    action: () -> Unit,
    field: (@Composable () -> Unit)?,
    extra: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    Column(modifier.appGround()) {
        SheetBar(title, dismissTitle, onDismiss)
        Spacer(Modifier.height(SHEET_BAR_BOTTOM_GAP))

        // The only weighted region: the body scrolls while the action bar stays pinned below it.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            if (field != null) {
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
                    // The requester sits on the wrapper, so the supplied field needs no requester
                    // of its own.
                    Box(
                        Modifier.fillMaxWidth().heightIn(min = AppTheme.ControlHeight.tap)
                            .focusRequester(focusRequester),
                        contentAlignment = Alignment.CenterStart,
                    ) { field() }
                    // Hairline separator under the field.
                    Box(Modifier.fillMaxWidth().height(AppTheme.Spacing.hairline).background(AppTheme.Palette.separator))
                }
            }
            extra()
            // An empty footer is skipped. errorText and note are skipped only when null, so an
            // empty string still adds a row and its spacing.
            if (footer.isNotEmpty()) {
                AppText(footer, style = AppTheme.Typography.footnote, color = AppTheme.Palette.textSecondary)
            }
            errorText?.let { AppText(it, style = AppTheme.Typography.footnote, color = AppTheme.Palette.error) }
            note?.let { AppText(it, style = AppTheme.Typography.footnote, color = AppTheme.Palette.textSecondary) }
        }

        // Action surface pinned to the bottom.
        val bottomInset = LocalWindowBottomInset.current
        // A provided LocalWindowBottomInset replaces the safe-drawing bottom inset. The inset
        // padding comes before the md padding, so the background fills the inset area too.
        Box(Modifier.fillMaxWidth().background(AppTheme.Palette.regularMaterial)
                .then(bottomInset?.let { Modifier.padding(bottom = it) }
                    ?: Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom)))
                .padding(AppTheme.Spacing.md),
            contentAlignment = Alignment.TopStart,
        ) {
            AppButton(
                action,
                variant = ButtonVariant.Primary,
                fullWidth = true,
                height = AppTheme.ControlHeight.lg,
                enabled = !disabled && !busy,
            ) {
                val style = buttonLabelStyle
                // Busy swaps the icon and label for a spinner sized to the label's point size.
                if (busy) Spinner(LocalInk.current, style.pointSize(LocalDensity.current))
                else {
                    AppIcon(actionIcon, null, font = style)
                    Spacer(Modifier.width(AppTheme.Spacing.xs))
                    AppText(actionTitle, style = style)
                }
            }
        }
    }

    // Focus the field and show the keyboard shortly after the sheet appears.
    LaunchedEffect(focusesField) {
        // With no field the requester is never attached, and requestFocus on an unattached
        // FocusRequester throws. Keyed on focusesField only, so a field that appears later does
        // not trigger focusing.
        if (focusesField && field != null) {
            // Gives the dialog time to appear before focus and keyboard are requested.
            delay(FOCUS_DELAY_MS)
            focusRequester.requestFocus()
            keyboard?.show()
        }
    }
}

/** Sheet header: dismiss button at the leading edge and the centered title. */
@Composable
private fun SheetBar(title: String, dismissTitle: String, onDismiss: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(AppTheme.Control.navBar),
        contentAlignment = Alignment.TopStart,
    ) {
        AppBarButton(
            dismissTitle, onDismiss,
            Modifier.align(Alignment.CenterStart).padding(start = AppTheme.Spacing.md),
        )
        AppText(
            title, modifier = Modifier.align(Alignment.Center),
            style = AppTheme.Typography.headline, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
