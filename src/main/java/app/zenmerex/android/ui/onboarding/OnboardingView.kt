/*
 * Shows a five-page onboarding pager. The pager's current page decides the top Skip link, the
 * highlighted dot, the primary button's label and action, and which extra buttons appear. Each
 * button reports the user's choice through a callback, and most then advance the pager with an
 * animated scroll run in a coroutine. Every page is drawn by the shared Card layout, using the
 * small drawing helpers at the end of the file. The page index constants link the pager content,
 * the button logic and primaryTitle, so they must stay in step with pageCount and the dot count in
 * Dots.
 */
package app.zenmerex.android.ui.onboarding

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.appGround
import com.composables.icons.lucide.ArrowDown
import com.composables.icons.lucide.Bluetooth
import com.composables.icons.lucide.CircleUserRound
import com.composables.icons.lucide.ListChecks
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.RefreshCw
import com.composables.icons.lucide.Waves
import kotlinx.coroutines.launch

/**
 * Index of the final page, equal to pageCount - 1. It caps next(), hides the top Skip link and
 * selects the create-account buttons. It must change whenever pageCount changes.
 */
const val LAST_PAGE = 4

/**
 * The pager content, the primary button and the "Not now" button all use this index. Moving the
 * diagnostics page means changing only this value.
 */
const val DIAGNOSTICS_PAGE = 2

/**
 * Shared by the pager content and the benchmark secondary button, so both always refer to the same
 * page.
 */
const val BENCHMARK_PAGE = 3

/**
 * Onboarding pager: five pages (welcome, Bluetooth, diagnostics consent, the 5 km benchmark,
 * the Logbook flow) with a Skip link, page dots and the per-page buttons below.
 *
 * @param startPage Page the pager opens on.
 * @param onRequestBluetooth Called from the Bluetooth page's primary button, before the pager
 *   advances.
 * @param onDiagnostics Called with true for "Send logs" and false for "Not now"; the pager
 *   then advances.
 * @param onCreateAccount Called from the last page's primary button.
 */
@Composable
fun OnboardingView(
    modifier: Modifier = Modifier,
    startPage: Int = 0,
    onRequestBluetooth: () -> Unit = {},
    onDiagnostics: (send: Boolean) -> Unit = {},
    onCreateAccount: () -> Unit = {},
    onFinish: () -> Unit = {},
    // Label of the benchmark page's secondary button.
    benchmarkTitle: String = benchmarkRungTitle(null, null),
    onSetBenchmark: () -> Unit = {},
) {
    // Dots draws the same count as a separate literal 5. Change both, and LAST_PAGE, together.
    val pageCount = 5
    // startPage is only the initial page. The remembered state keeps its own position afterwards,
    // so passing a new startPage later does not move the pager.
    val pager = rememberPagerState(initialPage = startPage, pageCount = { pageCount })
    val scope = rememberCoroutineScope()
    // currentPage changes as the pager scrolls, not only when the scroll ends. The whole column
    // recomposes with the new page's buttons and dots as the user swipes.
    val page = pager.currentPage
    // Captures page from the current composition. Two quick taps before a recomposition both
    // target the same page and do not skip one.
    fun next() {
        // The target is the next page, capped at LAST_PAGE. From page 3 it scrolls to 4. From page
        // 4 it stays on 4.
        scope.launch { pager.animateScrollToPage((page + 1).coerceAtMost(LAST_PAGE)) }
    }

    // Stacks four parts: the Skip row, the pager (weight 1f takes the height left over), the dots,
    // and the button column.
    Column(modifier.fillMaxSize().appGround(), horizontalAlignment = Alignment.Start) {
        // Top row: Skip on every page but the last, which has its own skip button.
        Row(
            Modifier.fillMaxWidth().heightIn(min = AppTheme.ControlHeight.tap)
                .padding(horizontal = AppTheme.Spacing.md),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Skip calls onFinish directly. It does not call onRequestBluetooth or onDiagnostics,
            // so skipping early leaves both undecided. The row keeps its minimum height on the
            // last page, so the pager does not shift up when Skip disappears.
            if (page != LAST_PAGE) {
                // The Box gives the short "Skip" text a tap-sized clickable area and marks it as a
                // button for accessibility.
                Box(
                    Modifier
                        .heightIn(min = AppTheme.ControlHeight.tap)
                        .clickable(role = Role.Button, onClick = onFinish)
                        .padding(horizontal = AppTheme.Spacing.xs),
                    contentAlignment = Alignment.Center,
                ) {
                    AppText("Skip", style = AppTheme.Typography.body.copy(fontWeight = FontWeight.SemiBold), color = AppTheme.Palette.accent)
                }
            }
        }
        // The pager passes each page's own index p, which may differ from page while a swipe is in
        // progress. The content is chosen from p so that neighbouring pages render correctly.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { p ->
            when (p) {
                // The else branch covers LAST_PAGE. It would also catch any index added beyond it.
                0 -> WelcomeCard()
                1 -> BluetoothCard()
                DIAGNOSTICS_PAGE -> DiagnosticsCard()
                BENCHMARK_PAGE -> BenchmarkCard()
                else -> LogbookCard()
            }
        }
        // The dots show the same page value that drives the buttons, so both update together
        // during a swipe.
        Dots(page, Modifier.align(Alignment.CenterHorizontally).padding(bottom = AppTheme.Spacing.md))
        Column(
            Modifier.padding(horizontal = AppTheme.Spacing.md).padding(bottom = AppTheme.Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        ) {
            // The label comes from primaryTitle and the action from the when below. Both are keyed
            // on the same page, so a new page needs entries in both.
            AppButton(
                text = primaryTitle(page),
                onClick = {
                    when (page) {
                        // The callback runs first, then the scroll starts straight away. The pager
                        // does not wait for any outcome of the Bluetooth request.
                        1 -> { onRequestBluetooth(); next() }
                        // Reports consent as true, then advances. "Not now" below is the only path
                        // that reports false.
                        DIAGNOSTICS_PAGE -> { onDiagnostics(true); next() }
                        // No next() here: the last page stays put, and the caller takes over
                        // through onCreateAccount.
                        LAST_PAGE -> onCreateAccount()
                        else -> next()
                    }
                },
                variant = ButtonVariant.Primary,
                fullWidth = true,
            )
            if (page == DIAGNOSTICS_PAGE) {
                // Reports that the user declined, then advances the same way "Send logs" does.
                AppButton(text = "Not now", onClick = { onDiagnostics(false); next() }, variant = ButtonVariant.Ghost, fullWidth = true)
            }
            if (page == BENCHMARK_PAGE) {
                // Does not advance the pager. The caller updates benchmarkTitle, so after a
                // recomposition the button can show the chosen time instead of the prompt.
                AppButton(text = benchmarkTitle, onClick = onSetBenchmark, variant = ButtonVariant.Secondary, fullWidth = true)
            }
            if (page == LAST_PAGE) {
                // Does the same as the top Skip link, which is hidden on this page. The alpha
                // modifier dims it against the primary button.
                AppButton(text = "Skip, create account later", onClick = onFinish, modifier = Modifier.alpha(AppTheme.Control.onboardingSkipDim), variant = ButtonVariant.Ghost, fullWidth = true)
            }
        }
    }
}

/** The Benchmark page's action label: the 5 km time and erg label when both are known,
 *  otherwise a prompt to set the 5 km time. */
fun benchmarkRungTitle(seconds: Int?, ergLabel: String?): String =
    if (seconds != null && seconds > 0 && ergLabel != null) "5 km ${LiveFormat.hms(seconds)} · $ergLabel"
    else "Set my 5 km time"

/**
 * Pages 0 and 3 fall to the else branch, so both show "Next", as does any index not listed.
 */
fun primaryTitle(page: Int): String = when (page) {
    1 -> "Allow Bluetooth"
    DIAGNOSTICS_PAGE -> "Send logs"
    LAST_PAGE -> "Create an ZenmeRex account"
    else -> "Next"
}

/**
 * Draws one dot per page. The active dot takes the onboardingDotActive width, and every dot's
 * height is onboardingDot. CircleShape rounds each end, so a dot wider than it is tall becomes a
 * pill.
 */
@Composable
private fun Dots(page: Int, modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs), verticalAlignment = Alignment.Top) {
        // Hard-coded to 5, matching pageCount.
        repeat(5) { i ->
            val w = if (i == page) AppTheme.Control.onboardingDotActive else AppTheme.Control.onboardingDot
            // Each dot keeps its own animation state, keyed by its position in the loop. On a page
            // change, only the old and new active dots animate their width.
            val width by animateDpAsState(w, label = "dot")
            Box(
                Modifier.size(width, AppTheme.Control.onboardingDot).clip(CircleShape)
                    .background(if (i == page) AppTheme.Palette.accent else AppTheme.Palette.separator),
            )
        }
    }
}

// MARK: Cards

@Composable
private fun WelcomeCard() = Card(
    illustration = { Glyph(Lucide.Waves) },
    title = "Welcome to the world of ZenmeRex.",
    body = "ZenmeRex runs interval workouts on your Concept2 erg. You can create your own, or use the ones from ZenmeRex — including fun, random ones adapted to you. You can also join ZenmeRex clubs for more workouts, and to fight for the top of the leaderboards.",
    note = "Workouts can be built with fixed effort targets, or dynamic ones that adapt to your 5000 m best.",
)

/**
 * Same Card layout as the welcome page, with the Bluetooth icon.
 */
@Composable
private fun BluetoothCard() = Card(
    illustration = { Glyph(Lucide.Bluetooth) },
    title = "Turn on Bluetooth.",
    body = "ZenmeRex connects to your Concept2 monitor over Bluetooth — and to a heart-rate strap, if you row with one. Allow it now; nothing is scanned until you pair.",
    note = "You pair with your erg later, from the Erg tab, next time you’re on one.",
)

/**
 * Passes no note, so Card skips the note line on this page.
 */
@Composable
private fun DiagnosticsCard() = Card(
    illustration = { Glyph(Lucide.ListChecks) },
    title = "Help us fix problems with your erg.",
    body = "When a workout won’t load or the connection drops, the app’s log of what it said to your PM5 is how we find out why. Send it to us automatically?",
    note = null,
)

/**
 * The only page with a drawn illustration instead of a Glyph tile: two labelled bars stacked with
 * md spacing.
 */
@Composable
private fun BenchmarkCard() = Card(
    illustration = {
        Column(
            modifier = Modifier.padding(horizontal = AppTheme.Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md)
        ) {
            // The 5000 m and 500 m bars differ only in text and band colour. The bars' drawn
            // lengths are the same.
            TwoBar("5000 m", "the real thing", AppTheme.Palette.bandOrange)
            TwoBar("500 m", "the shortcut", AppTheme.Palette.bandRed)
        }
    },
    title = "Your 5 km sets the pace.",
    body =
        "A flat-out 5000 m is the benchmark you measure yourself against. A " +
            "dynamic target in ZenmeRex is based on your 5 km benchmark — it reads " +
            "“+4 s on 5 km pace”, so the same workout asks the same effort of you " +
            "whatever shape you’re in. If you want to get going quickly, a 500 m test can be " +
            "rowed instead, and estimated up to a 5 km time.",
    note = "You’ll find both tests among the ZenmeRex workouts.",
)

/**
 * The illustration is the account-to-Logbook flow diagram, which is taller than a single Glyph
 * tile.
 */
@Composable
private fun LogbookCard() = Card(
    illustration = { LogbookFlow() },
    title = "Results that travel.",
    body =
        "Two separate things, both optional. An ZenmeRex account — just an email " +
            "address — backs up your sessions and syncs them across devices. " +
            "Connecting your Concept2 Logbook afterwards pushes every session there on " +
            "its own, and the Logbook forwards on to e.g. Garmin Connect or Strava. No " +
            "watch needed — your power, pace and every metric arrive anyway.",
    note = "Set both up any time — but before you row: a session that has already been pushed is never forwarded again.",
)

// MARK: Card chrome

@Composable
private fun Card(
    illustration: @Composable () -> Unit,
    title: String,
    body: String,
    note: String? = null,
) {
    // Each page composes its own Card, so each page has its own scroll position. Long text scrolls
    // inside the pager area, while the buttons below stay fixed.
    val scroll = rememberScrollState()
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll)
            .padding(horizontal = AppTheme.Spacing.lg)
            .padding(top = AppTheme.Spacing.sm, bottom = AppTheme.Spacing.xl),
        horizontalAlignment = Alignment.Start,
    ) {
        // Fixed-height slot; the illustration is centred and may measure taller than the slot.
        Box(
            Modifier.fillMaxWidth().height(AppTheme.Control.onboardingIllustration),
            contentAlignment = Alignment.Center,
        ) {
            // unbounded = true lets the illustration measure at its full height even when it
            // exceeds the slot. Because it is centred, any overflow spreads evenly above and below
            // the slot and can run into the spacing around it.
            Box(Modifier.wrapContentHeight(unbounded = true), contentAlignment = Alignment.Center) { illustration() }
        }
        // Fixed gap between the illustration slot and the title, whatever height the illustration
        // takes.
        Spacer(Modifier.height(AppTheme.Spacing.xl))
        AppText(title, style = AppTheme.Typography.title2.copy(fontWeight = FontWeight.Bold), color = AppTheme.Palette.textPrimary)
        AppText(body, Modifier.padding(top = AppTheme.Spacing.sm), style = AppTheme.Typography.body, color = AppTheme.Palette.textSecondary)
        // A null note leaves the card with just title and body, with no empty line at the bottom.
        if (note != null) {
            AppText(note, Modifier.padding(top = AppTheme.Spacing.sm), style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textTertiary)
        }
    }
}

// MARK: Drawings

/** Icon on a rounded, accent-washed tile. */
@Composable
private fun Glyph(icon: ImageVector) {
    // Square tile, clipped to rounded corners before the background is drawn, so the wash follows
    // the rounding. The wash is the accent colour at the onboardingGlyphWash alpha.
    Box(
        Modifier.size(AppTheme.Control.onboardingGlyph).clip(RoundedCornerShape(AppTheme.Radius.lg))
            .background(AppTheme.Palette.accent.copy(alpha = AppTheme.Control.onboardingGlyphWash)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is sized through the largeTitle typography, not a Dp value.
        AppIcon(icon, null, tint = AppTheme.Palette.accent, font = AppTheme.Typography.largeTitle)
    }
}

/** Tiny bar: a name and tag above a coloured segment with a highlight line on top. */
@Composable
private fun TwoBar(name: String, tag: String, colour: Color) {
    // The name and tag row sits micro spacing above the bar.
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) on the name pushes the tag to the right end of the row.
            AppText(name, Modifier.weight(1f), style = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.SemiBold), color = AppTheme.Palette.textPrimary)
            AppText(tag, style = AppTheme.Typography.footnote, color = AppTheme.Palette.textTertiary)
        }
        // The outer box is the channel, Bar.height plus micro spacing tall. The inset padding
        // leaves a border of dockBackground showing around the coloured segment.
        Box(
            Modifier.fillMaxWidth().height(AppTheme.Bar.height + AppTheme.Spacing.micro)
                .clip(RoundedCornerShape(AppTheme.Bar.channelRadius))
                .background(AppTheme.Palette.dockBackground)
                .padding(AppTheme.Bar.inset),
            contentAlignment = Alignment.TopStart,
        ) {
            // The segment fills the channel's padded area. Its first child is a Bar.gap-tall strip
            // in bandHighlight, which gives the highlight line along the top.
            Column(Modifier.fillMaxSize().clip(RoundedCornerShape(AppTheme.Bar.segmentRadius)).background(colour)) {
                Box(Modifier.fillMaxWidth().height(AppTheme.Bar.gap).background(AppTheme.Palette.bandHighlight))
            }
        }
    }
}

// MARK: Logbook flow drawing

@Composable
private fun LogbookFlow() {
    // Drawn top to bottom: Account zone, arrow, Connection zone, arrow, then a row of example
    // destination chips.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Zone(label = "Account", caption = "an email address + a code") {
            Glyph(Lucide.CircleUserRound)
        }
        FlowArrow("connect once — optional")
        Zone(label = "Connection", caption = "every session pushed on its own") {
            Glyph(Lucide.RefreshCw)
        }
        FlowArrow("the Logbook forwards on")
        Row(
            Modifier.padding(start = AppTheme.Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText("e.g.", style = AppTheme.Typography.footnote, color = AppTheme.Palette.textTertiary)
            // The destinations are drawn unfilled and dimmed to mark them as examples.
            Chip("Garmin", filled = false, dimmed = true)
            Chip("Strava", filled = false, dimmed = true)
        }
    }
}

/** One zone of [LogbookFlow]: a bordered box with an upper-case label above the content
 *  and a right-aligned caption. */
@Composable
private fun Zone(
    label: String,
    caption: String,
    content: @Composable () -> Unit,
) {
    // Clip, background and border share one rounded shape, so the fill and the outline line up at
    // the corners.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(AppTheme.Radius.md))
            .background(AppTheme.Palette.card)
            .border(AppTheme.Bar.gap, AppTheme.Palette.separator, RoundedCornerShape(AppTheme.Radius.md))
            .padding(horizontal = AppTheme.Spacing.sm, vertical = AppTheme.Spacing.xs),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
    ) {
        // Kotlin's uppercase() is locale-invariant, so the label renders the same in every device
        // locale.
        AppText(label.uppercase(), style = AppTheme.Typography.capsLabel, color = AppTheme.Palette.textSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            content()
            // The weighted spacer takes the free width, pinning the caption to the right edge.
            Spacer(Modifier.weight(1f))
            AppText(caption, style = AppTheme.Typography.caption, color = AppTheme.Palette.textTertiary, textAlign = TextAlign.End)
        }
    }
}

/**
 * Indented from the start edge by lg spacing: a down-arrow icon followed by a caption.
 */
@Composable
private fun FlowArrow(label: String) {
    Row(
        Modifier.padding(vertical = AppTheme.Spacing.micro).padding(start = AppTheme.Spacing.lg),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(Lucide.ArrowDown, null, tint = AppTheme.Palette.textTertiary, font = AppTheme.Typography.footnote)
        AppText(label, style = AppTheme.Typography.caption, color = AppTheme.Palette.textTertiary)
    }
}

/**
 * Three looks. Filled uses a textPrimary background with onAccent text and no border. Unfilled
 * uses a card background with a separator border. Its text is textTertiary when dimmed and
 * textPrimary otherwise. dimmed has no effect when filled is true.
 */
@Composable
private fun Chip(text: String, filled: Boolean, dimmed: Boolean = false) {
    val shape = RoundedCornerShape(AppTheme.Radius.md)
    val bg = if (filled) AppTheme.Palette.textPrimary else AppTheme.Palette.card
    val fg = if (filled) AppTheme.Palette.onAccent else if (dimmed) AppTheme.Palette.textTertiary else AppTheme.Palette.textPrimary
    // The border is applied after clip and background, so it is drawn over the fill along the same
    // rounded shape.
    val rim = if (filled) Modifier else Modifier.border(AppTheme.Bar.gap, AppTheme.Palette.separator, shape)
    // The padding comes after clip, background and border in the chain, so it adds space inside
    // the coloured chip. The second positional argument is the vertical padding.
    AppText(
        text,
        Modifier.clip(shape).background(bg).then(rim)
            .padding(horizontal = AppTheme.Spacing.sm, AppTheme.Spacing.xs),
        style = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.SemiBold),
        color = fg,
    )
}
