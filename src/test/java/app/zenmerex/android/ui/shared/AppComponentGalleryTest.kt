/*
 * Renders the whole component gallery under the light theme and checks that, for each listed
 * group, both its heading and one text drawn by one of its components exist in the semantics tree.
 * Matching is case-insensitive and by substring over the unmerged tree, so an entry needs only a
 * fragment of some text node. Every absent text is collected before the single assertion, so one
 * failure names all of them.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class AppComponentGalleryTest {
    /**
     * The rule is built here but attached only through the chain below, so the activity
     * registration runs before the compose rule starts.
     */
    val compose = sharedComposeRule()

    @get:Rule
    val rules = withComponentActivity(compose)

    /**
     * Substring matching lets "md 38" or "Spacing (sp1" match a longer label. useUnmergedTree
     * looks at each node's own text rather than what a parent merges together.
     */
    private fun shows(text: String): Boolean =
        compose.onAllNodesWithText(text, substring = true, ignoreCase = true, useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()

    @Test
    fun everyGroupShowsItsComponents() {
        compose.setContent { ZenmeRexTheme(darkTheme = false) { AppComponentGallery() } }
        compose.waitForIdle()
        // Each group's title, then a text one of its components draws.
        val groups = listOf(
            "Typography (fixed-size metric ramp)" to "heroNumber 96",
            "Spacing (sp1" to "xsPlus = 10",
            "Control heights" to "md 38",
            "Radius (card=lg" to "inner 6",
            "Palette" to "diffGood",
            "Intensity ramp" to "unplaced",
            "The live surface" to "PANEL · WHITE 5.5 %",
            "Interval bar — one component, two homes" to "dense · 20 × 30 s",
            "Caps labels — two tiers" to "SECTION HEADER · 1.2",
            "SectionBand — what a card edge used to say" to "Rows of the section it opens.",
            "Tags" to "Synced",
            "Buttons — the ladder (round 5)" to "Pair a monitor",
            "Card + CardHeader" to "Card title",
            "StatCell (top bar" to "PAUSED",
            "MetricColumn (live cards)" to "DISTANCE",
            "NumberBadge (filled" to "NumberBadge",
            "IconDisc" to "IconDisc",
            "Status banner" to "Loading workout onto the erg",
            "EmptyStateView — hero + compact" to "No workouts yet",
            "HairlineDivider + errorFootnoteOverlay" to "Right",
            "Plan table + interval bar" to "5000 m test",
            "Components" to "What makes it count.",
            "Navigation bar" to "Benchmarks",
        )
        // Flattens each pair into its title followed by its component text, so the 23 pairs give
        // 46 texts to look up, and only those with no matching node are kept.
        val missing = groups.flatMap { (title, component) -> listOf(title, component) }.filterNot(::shows)
        assertTrue("not shown: $missing", missing.isEmpty())
    }
}
