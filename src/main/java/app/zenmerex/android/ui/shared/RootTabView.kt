package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/** Root tab stack: a bottom `TabBar` in portrait, a side `TabRail` in landscape. Every pane stays
 *  composed, so its state survives tab switches.
 *
 *  @param dock the contextual bar stack; in portrait it sits above the tab bar (`false`), in
 *   landscape it floats at the bottom end (`true`).
 *  @param landscape null → taken from the layout.
 *  @param edges null → the window's screen edges. */
@Composable
fun RootTabView(
    tab: RootTab,
    onTabChange: (RootTab) -> Unit,
    modifier: Modifier = Modifier,
    dock: @Composable ((theatre: Boolean) -> Unit)? = null,
    landscape: Boolean? = null,
    edges: ScreenEdges? = null,
    erg: @Composable () -> Unit = {},
    log: @Composable () -> Unit = {},
    clubs: @Composable () -> Unit = {},
    you: @Composable () -> Unit = {},
    settings: @Composable () -> Unit = {},
) {
    val isLandscape = landscape ?: isLandscapeLayout()
    val windowEdges = rememberWindowScreenEdges()
    // Screen-edge insets apply only in landscape; portrait panes see ScreenEdges.None. The bottom
    // tab bar still reads the real edges through barEdges, so it keeps its strip.
    val screen = if (isLandscape) (edges ?: windowEdges) else ScreenEdges.None
    val barEdges = edges ?: windowEdges
    CompositionLocalProvider(
        LocalScreenEdges provides screen,
        LocalLandscapeLayout provides isLandscape,
    ) {
    Box(modifier.fillMaxSize().appGround()) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            if (isLandscape) {
                TabRail(
                    tab,
                    onTabChange,
                    Modifier.width(AppTheme.Control.tabRail + screen.railLeading).fillMaxHeight()
                        .padding(start = screen.railTileInset),
                )
            }
            // Content column; in portrait the dock and the tab bar sit below the pages, in
            // landscape the rail owns the tabs.
            Column(
                Modifier.weight(1f).fillMaxHeight().padding(end = screen.contentTrailing),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Pages take whatever height the dock and tab bar leave. Clipping stops a pane's
                // overflow from drawing over them.
                Box(Modifier.fillMaxWidth().weight(1f).clipToBounds()) {
                    // Pages are centred and capped at the page max width.
                    Box(
                        Modifier.align(Alignment.TopCenter).fillMaxHeight()
                            .widthIn(max = AppTheme.Control.pageMaxWidth).fillMaxWidth(),
                    ) {
                    // All five panes are composed on every pass; only `tab` decides which one
                    // shows.
                    pane(RootTab.Row, tab, erg)
                    pane(RootTab.Log, tab, log)
                    pane(RootTab.Clubs, tab, clubs)
                    pane(RootTab.You, tab, you)
                    pane(RootTab.Settings, tab, settings)
                    }
                    // Hairline at the content's trailing edge when the screen edges ask for one;
                    // z above the active pane (z 1).
                    if (isLandscape && screen.contentEndsInARule) {
                        // At z 2, above the active pane at z 1.
                        HairlineDivider(
                            AppTheme.Palette.separator,
                            Orientation.Vertical,
                            Modifier.align(Alignment.CenterEnd).zIndex(2f),
                        )
                    }
                }
                // Call order sets the stacking order: pages, then the dock, then the tab bar at
                // the very bottom.
                if (!isLandscape) dock?.invoke(false)
                if (!isLandscape) TabBar(tab, onTabChange, barEdges.bottom)
            }
        }
        // Landscape: the dock floats at the bottom end, clear of the trailing inset.
        if (isLandscape && dock != null) {
            // Never tighter than controlTrailing, e.g. contentTrailing 0 and md 16 against a
            // controlTrailing of 24 gives 24.
            val chromeTrailing = (screen.contentTrailing + AppTheme.Spacing.md).coerceAtLeast(screen.controlTrailing)
            Box(Modifier.align(Alignment.BottomEnd).padding(end = chromeTrailing, bottom = screen.controlBottom)) {
                dock(true)
            }
        }
    }
    }
}

/** Side tab rail: one tile per tab, the stack centred vertically, with a trailing hairline. */
@Composable
private fun TabRail(tab: RootTab, onTabChange: (RootTab) -> Unit, modifier: Modifier) {
    Box(modifier) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // RootTab.entries order is the on-screen tab order, top to bottom here and left to right
        // in the bar.
        RootTab.entries.forEach { t ->
            TabButton(t, t == tab, { onTabChange(t) }, Modifier.size(AppTheme.Control.tabRailTile))
        }
    }
    HairlineDivider(AppTheme.Palette.separator, Orientation.Vertical, Modifier.align(Alignment.CenterEnd))
    }
}

/** Whether the dock shows: while a session is active, on the Row tab, or when an action is lent
 *  to it. */
fun showsDock(tab: RootTab, isSessionActive: Boolean, lendsAction: Boolean = false) =
    isSessionActive || tab == RootTab.Row || lendsAction

/** Keeps `content` composed for the tab's whole life, but shows it, and lets it take input and
 *  semantics, only while active. */
@Composable
private fun pane(item: RootTab, active: RootTab, content: @Composable () -> Unit) {
    val isActive = item == active
    Box(
        Modifier.fillMaxSize()
            .zIndex(if (isActive) 1f else 0f).alpha(if (isActive) 1f else 0f)
            .then(if (isActive) Modifier else Modifier.pointerInput(item) {
                // Swallow every gesture that reaches a hidden pane.
                awaitPointerEventScope {
                    // Runs until the pane becomes active. Then the pointerInput modifier leaves
                    // the chain and its coroutine is cancelled, so the loop needs no exit
                    // condition.
                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                }
            })
            // Hidden panes do not exist for assistive technology, any more than for drawing.
            .then(if (isActive) Modifier else Modifier.clearAndSetSemantics {}),
    ) { content() }
}

/**
 * Needed for WindowInsets.isImeVisible.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TabBar(tab: RootTab, onTabChange: (RootTab) -> Unit, strip: Dp) {
    // Half the bottom strip pads the icon row above and below; none while the keyboard is up.
    val strip = if (WindowInsets.isImeVisible) 0.dp else maxOf(strip, ScreenEdges.TAB_BAR_STRIP_FLOOR) / 2
    Box(Modifier.fillMaxWidth().background(AppTheme.Palette.card)) {
        Row(
            Modifier.fillMaxWidth()
                .padding(horizontal = AppTheme.Spacing.micro + AppTheme.Spacing.hairline)
                .padding(
                    top = AppTheme.Spacing.micro - AppTheme.Spacing.tight * 2 + strip,
                    bottom = AppTheme.Spacing.micro + AppTheme.Spacing.tight * 2 + strip,
                ),
            verticalAlignment = Alignment.Top,
        ) {
            RootTab.entries.forEach { t ->
                TabButton(t, t == tab, { onTabChange(t) }, Modifier.weight(1f))
            }
        }
        HairlineDivider(AppTheme.Palette.separator, modifier = Modifier.align(Alignment.TopCenter))
    }
}

@Composable
private fun TabButton(item: RootTab, selected: Boolean, onClick: () -> Unit, modifier: Modifier) {
    Column(modifier = modifier
        .heightIn(min = AppTheme.ControlHeight.tap)
        .clickable(
            interactionSource = null,
            indication = ripple(),
            role = Role.Tab,
            onClick = onClick,
        )
        .semantics { this.selected = selected },
        verticalArrangement = Arrangement.spacedBy(
            AppTheme.Spacing.hairline + AppTheme.Spacing.tight, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val tint = if (selected) AppTheme.Palette.textPrimary else AppTheme.Palette.labelSecondary
        // The glyph's text style grows with the font scale, so the slot grows with it, e.g. a 24dp
        // glyph at fontScale 1.5 gets 36dp.
        val slot = AppTheme.Control.tabGlyph * LocalDensity.current.fontScale
        Box(Modifier.height(slot), contentAlignment = Alignment.Center) {
            AppIcon(item.glyph, null, tint = tint, font = AppTheme.Typography.title3)
        }
        // Labels stop growing with the font scale past xxxLarge.
        val density = LocalDensity.current
        CompositionLocalProvider(
            LocalDensity provides Density(density.density, minOf(density.fontScale, AppTheme.TypeScale.xxxLarge)),
        ) {
            AppText(
                item.title,
                style = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.SemiBold),
                color = tint, maxLines = 1,
            )
        }
    }
}
