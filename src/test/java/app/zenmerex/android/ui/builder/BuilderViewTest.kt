/*
 * Exercises BuilderView, starting from a blank template, through semantics alone. Add menus are
 * opened by their content description, and their choices are picked only inside popups. The ±
 * steppers are driven through their "Increase" custom action, and sliders by a click at their
 * centre. The saved WorkoutTemplate, caught by the onSave lambda, is then checked for blocks,
 * roles, repeats and durations. Titles reach the draft only after a pause in typing, so tests that
 * save soon after typing advance the compose clock first.
 */
package app.zenmerex.android.ui.builder

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.withComponentActivity
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class BuilderViewTest {
    val compose = createComposeRule()

    // The manifest declares no ComponentActivity for the compose rule to launch, so it is
    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    /**
     * Empty title, no blocks, and both timestamps at the epoch.
     */
    private val blank = Instant.EPOCH.let { WorkoutTemplate(UUID.randomUUID(), "", emptyList(), it, it) }

    private fun showBuilder(onSave: (WorkoutTemplate) -> Unit = {}) = compose.setContent {
        ZenmeRexTheme(darkTheme = false) { BuilderView(initial = blank, onSave = onSave, onCancel = {}) }
    }

    /** Opens the add menu behind [row] and picks [choice]. */
    private fun add(row: String, choice: String) {
        // Scrolls first, since the add row may lie below the visible part of the list.
        compose.onNodeWithContentDescription(row).performScrollTo().performClick()
        // Restricting the match to popup items avoids hitting a step on screen with the same text,
        // such as a Work row.
        compose.onNode(hasText(choice) and hasAnyAncestor(isPopup())).performClick()
    }

    /** The ± stepper named [label]; its halves are reached through its Increase action. */
    private fun stepper(label: String): SemanticsNodeInteraction =
        compose.onNode(hasContentDescription(label) and SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))

    /**
     * Each step runs the action on the UI thread once the UI is idle; first throws if the node has
     * no Increase action.
     */
    private fun SemanticsNodeInteraction.increase(times: Int = 1) = repeat(times) {
        // The node is fetched again on each repeat, so the actions come from the latest
        // composition.
        val action = fetchSemanticsNode().config[SemanticsActions.CustomActions].first { it.label == "Increase" }
        compose.runOnIdle { action.action() }
    }

    @Test
    fun buildsAWarmUpAndThreeRepeatsOf500mWithAMinuteRest() {
        var saved: WorkoutTemplate? = null
        showBuilder { saved = it }

        compose.onNodeWithContentDescription("Workout name").performTextInput("3 × 500m")
        add("Add step", "Warm-up")
        add("Add step", "Work")
        // The rest joins the work's group, and opens for editing: 30 s up to 1:00 in 5 s nudges.
        add("Add to group", "Rest")
        // Six 5 s nudges add 30 s.
        stepper("Duration").increase(times = 6)
        // Makes the block repeat.
        compose.onNodeWithContentDescription("Repeat this block").performScrollTo().performClick()
        // One Increase gives the asserted 3 repeats, so a newly repeating block starts at 2.
        stepper("Repeats").increase()
        compose.onNodeWithText("Save").performClick()

        val t = saved!!
        assertEquals("3 × 500m", t.title)
        // The warm-up is its own block; the work and the rest share the main block.
        assertEquals(listOf(SegmentRole.Warmup, SegmentRole.Main), t.blocks.map { it.role })
        val main = t.blocks[1]
        assertEquals(3, main.repeatCount)
        val work = main.entries[0] as BlockEntry.Work
        // The work step kept its default of 500 m with no target, since the test never set them.
        assertEquals(Duration.Distance(500), work.duration)
        assertNull(work.target)
        assertEquals(Duration.Time(60), (main.entries[1] as BlockEntry.Rest).duration)
        assertEquals(2, main.entries.size)
        // 3 repeats of one work entry give 3 main intervals.
        assertEquals(3, t.mainIntervalCount)
    }

    @Test
    fun saveWaitsForATitleAndWarmUpIsOfferedOnce() {
        var saves = 0
        showBuilder { saves++ }

        add("Add step", "Warm-up")
        // Save stays disabled with a step but no title.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Add step").performScrollTo().performClick()
        // Once a warm-up exists, the menu no longer offers another.
        assertTrue(compose.onAllNodesInPopup("Warm-up").isEmpty())
        // Picking Work also closes the open menu.
        compose.onNode(hasText("Work") and hasAnyAncestor(isPopup())).performClick()

        compose.onNodeWithContentDescription("Workout name").performTextInput("Steady")
        // The title reaches the draft after a 300 ms pause in typing.
        compose.mainClock.advanceTimeBy(400)
        // 400 ms is past the 300 ms typing pause, so the title has reached the draft and Save is
        // enabled.
        compose.onNodeWithText("Save").assertIsEnabled().performClick()
        assertEquals(1, saves)
    }

    @Test
    fun theSliderSetsAStepMeasuredAgainInTime() {
        var saved: WorkoutTemplate? = null
        showBuilder { saved = it }

        compose.onNodeWithContentDescription("Workout name").performTextInput("Steady")
        add("Add step", "Work")
        // Matching the progress range picks the slider rather than a stepper with the same
        // description.
        val slider = { label: String -> compose.onNode(hasContentDescription(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)) }
        slider("Distance").performScrollTo().performTouchInput { click(center) }
        // Switches the step from distance to time.
        compose.onNodeWithContentDescription("Measured by").performScrollTo().performClick()
        compose.onNode(hasText("Time") and hasAnyAncestor(isPopup())).performClick()
        // The slider that showed for the distance now sets a time.
        slider("Duration").performScrollTo().performTouchInput { click(center) }
        compose.mainClock.advanceTimeBy(400)
        compose.onNodeWithText("Save").performClick()

        // After the switch, the saved work step is measured in time.
        assertTrue((saved!!.blocks.single().entries.single() as BlockEntry.Work).duration is Duration.Time)
    }

    /**
     * Returns an empty list when no popup item has this text.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesInPopup(text: String) =
        onAllNodes(hasText(text) and hasAnyAncestor(isPopup())).fetchSemanticsNodes()
}
