/*
 * Drives MainActivity end to end under Robolectric against a StubBackend that is started once for
 * the whole class, with its URL handed over through the zenmerex.backendUrl system property.
 * Before each test, a TestWatcher saves two templates into the active environment's realm, and
 * only then does the compose rule launch the activity, so the seeded workouts are already stored
 * when the app starts. Tests act through small helpers: tap, press and waitFor work on the UI,
 * while signIn and startTheDemoErg set up the session. row advances time, and the tests then check
 * realm and backend.state for what was saved, uploaded or posted.
 */
package app.zenmerex.android.app

import android.app.Notification
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.PlanlessWorkout
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.live.EndSessionConfirmation
import app.zenmerex.android.ui.live.SessionSavePrompt
import app.zenmerex.android.ui.live.WarmupSkipPrompt
import app.zenmerex.stubs.android.AndroidKeyStoreStandIn
import app.zenmerex.stubs.backend.ClubMembership
import app.zenmerex.stubs.backend.HeldClubWorkout
import app.zenmerex.stubs.backend.HeldLiveEvent
import app.zenmerex.stubs.backend.StubBackend
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Rowing from the app's start: MainActivity against the replacement backend, with the demo erg
 * playing the session. The demo erg ticks on the compose test clock and the session's ticker on
 * the main looper's; [row] moves both on.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class RowingSessionTest {
    /**
     * A single backend serves every test in the class, so its state carries over from one test to
     * the next.
     */
    companion object {
        private val backend = StubBackend()

        @BeforeClass
        @JvmStatic
        fun start() {
            // The keystore install, the backend start and the URL property all happen before any
            // rule launches the activity, so the app's first start already sees all three.
            AndroidKeyStoreStandIn.install()
            backend.start()
            // baseUrl is read only after start(), so the property has to be set after the backend
            // is running.
            System.setProperty("zenmerex.backendUrl", backend.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stop() = backend.stop()
    }

    /**
     * A getter, so each use fetches the application context of the currently running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<ZenmeRexApplication>()

    /** Two reps of 20 s work and 10 s rest, on the device before the app starts. */
    private val template = WorkoutTemplate(
        UUID.randomUUID(), "Two short reps",
        listOf(
            Block(
                id = UUID.randomUUID(), repeatCount = 2,
                entries = listOf(
                    BlockEntry.Work(id = UUID.randomUUID(), target = null, duration = Duration.Time(20)),
                    BlockEntry.Rest(id = UUID.randomUUID(), duration = Duration.Time(10)),
                ),
            ),
        ),
        Instant.now(), Instant.now(), ergType = ErgType.Rower,
    )

    /** A 1:00 warm-up, then one 20 s rep. */
    private val warmedUp = WorkoutTemplate(
        UUID.randomUUID(), "Warm-up first",
        listOf(
            Block(UUID.randomUUID(), 1, listOf(BlockEntry.Work(UUID.randomUUID(), null, Duration.Time(60))), SegmentRole.Warmup),
            Block(UUID.randomUUID(), 1, listOf(BlockEntry.Work(UUID.randomUUID(), null, Duration.Time(20)))),
        ),
        Instant.now(), Instant.now(), ergType = ErgType.Rower,
    )

    /**
     * Not annotated as a rule itself; it runs only through the RuleChain below, which is what puts
     * the seeding watcher outside it.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // starting fires before the inner compose rule launches MainActivity, so both templates
        // are saved before the app first reads the realm. Each test instance builds new templates
        // with fresh UUIDs.
        override fun starting(description: Description) = realm { it.templates.save(template); it.templates.save(warmedUp) }
    }).around(compose)

    /** Runs [block] on a realm of the active environment, as a fresh app start opens it. */
    private fun <T> realm(block: suspend (RealmScope) -> T): T = runBlocking {
        // Opens the active environment's realm afresh for each call and closes it in finally, even
        // when block throws.
        val realm = app.container.openRealm(app.container.environment.active)
        try { block(realm) } finally { realm.close() }
    }

    // The main looper only runs when asked to under Robolectric, so each check lets it run first.
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * useUnmergedTree finds text that sits inside merged semantics nodes. The check returns a
     * boolean instead of asserting, so until can poll it.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails after until's 20-second limit if the text never appears.
     */
    private fun waitFor(text: String, substring: Boolean = false) = until { shows(text, substring) }

    /**
     * Matches only a node that has both this text and a click action, which skips plain labels
     * with the same text.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).run {
        // performScrollTo throws when the node has no scrollable parent; runCatching ignores that,
        // and the click still happens.
        runCatching { performScrollTo() }
        performClick()
    }

    /**
     * Used for icon buttons, which are found by content description rather than text.
     */
    private fun press(description: String) = compose.onNode(hasContentDescription(description) and hasClickAction()).performClick()

    /** [seconds] of rowing: the demo erg's and the session's clocks move on together. */
    private fun row(seconds: Int) = repeat(seconds * 4) {
        // Four 250 ms steps per second; for example, row(2) makes 8 steps, 2000 ms on each clock.
        // Moving the compose clock and then idling the looper over the same span keeps either
        // clock from getting more than 250 ms ahead.
        compose.mainClock.advanceTimeBy(250)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
    }

    /** Starts the demo erg from Settings' developer tools, then back to the Erg tab. */
    private fun startTheDemoErg() {
        tap("Settings")
        tap("Developer tools")
        tap("Start simulator")
        // Waits for the running marker before leaving Settings, so the simulator has started
        // before a workout is opened.
        waitFor("● Running")
        tap("Erg")
    }

    /** Opens the seeded workout's row in the Erg tab and starts it. */
    private fun startTheWorkout() {
        // Takes the first node with the title, since the title can appear more than once; the
        // click opens the row, and the Start button is pressed next.
        compose.onAllNodesWithText(template.title)[0].performScrollTo().performClick()
        press("Start ${template.title}")
    }

    /** Past onboarding, signed in on the You tab with the mailed code. */
    private fun signIn(email: String) {
        tap("Skip")
        tap("You")
        tap("Sign in")
        compose.onNodeWithContentDescription("Email address").performTextInput(email)
        compose.onNode(hasText("Continue") and hasClickAction()).performClick()
        // The code is read only once the UI shows the code step, which is after the email has been
        // sent to the backend.
        waitFor("Check your email")
        // lastCode returns null if no code is held for this email, and !! then makes the test fail
        // here.
        compose.onNodeWithContentDescription("Sign-in code").performTextInput(backend.lastCode(email)!!)
        // Signing in is taken as done once the email address shows on the screen.
        waitFor(email)
    }

    /** Stops the session from the live screen and confirms the end. */
    private fun end() {
        // [0] picks the first Stop session control, since more than one node can carry that
        // description.
        compose.onAllNodes(hasContentDescription("Stop session") and hasClickAction())[0].performClick()
        tap(EndSessionConfirmation.ACTION)
    }

    /** Ends the session and keeps it at the save prompt. */
    private fun endAndSave() {
        end()
        // Waits for the save prompt before tapping, because the prompt only appears after the end
        // is confirmed.
        waitFor(SessionSavePrompt.SAVE_TITLE)
        tap(SessionSavePrompt.SAVE)
    }

    @Test
    fun aWorkoutRowedOnTheDemoErgIsSavedAndUploaded() {
        signIn("row@example.test")
        startTheDemoErg()
        startTheWorkout()
        // Two seconds in, rep 1's 20-second work is running.
        row(2)
        assertTrue(shows("REP 1 · WORK"))
        // 2 + 21 = 23 s, past the 20 s of work, so rep 1's 10 s rest is running.
        row(21)
        assertTrue(shows("REP 1 · REST"))
        // 23 + 10 = 33 s, past the rest's end at 30 s, so rep 2's work has started.
        row(10)
        assertTrue(shows("REP 2 · WORK"))
        press("Pause")
        // While paused, the rowing-time readout carries the "held" description.
        compose.onNodeWithContentDescription("Rowing time, held").assertExists()
        press("Resume")
        row(3)
        endAndSave()

        // The save happens asynchronously, so the realm is polled until a session appears;
        // single() then requires exactly one.
        until { realm { it.sessions.fetchRowItems() }.isNotEmpty() }
        val saved = realm { it.sessions.fetchRowItems() }.single()
        assertEquals(listOf(template.title), saved.runs.map { it.title })
        // backend.state is read under its own lock, as everywhere else in this class, and polled
        // until the upload for the saved id arrives.
        until { synchronized(backend.state) { backend.state.sessions[saved.id] } != null }
        assertEquals(template.id, synchronized(backend.state) { backend.state.sessions[saved.id]!!.upload.templateId })
        // The Log tab lists it.
        until { !shows("Nothing rowed yet") }
    }

    @Test
    fun aClubWorkoutRowedWhileItsLiveEventIsOpenPostsTicksToTheServer() {
        val email = "live@example.test"
        val code = backend.createClub("Live RC", "cox@example.test")
        // All setup runs under one lock: the club comes from createClub's code, then the account,
        // membership, a club workout reusing the template's blocks, and a live event.
        val (me, event) = synchronized(backend.state) {
            val state = backend.state
            val club = state.clubByCode(code)!!
            val me = state.newAccount(email)
            club.members[me.id] = ClubMembership(me.id, "member", Instant.now())
            val workout = HeldClubWorkout(
                UUID.randomUUID(), club.id, "Live piece", template.blocks, RestMode.Timed, ErgType.Rower, null, Instant.now(),
            ).also { state.clubWorkouts[it.id] = it }
            // The event opened 60 s ago and closes in an hour, so it is open while the test rows.
            val event = HeldLiveEvent(UUID.randomUUID(), workout.id, Instant.now().minusSeconds(60), Instant.now().plusSeconds(3600))
            state.liveEvents[event.id] = event
            me.id to event
        }
        signIn(email)
        startTheDemoErg()
        tap("Clubs")
        waitFor("Live RC")
        tap("Live RC")
        waitFor("Live piece")
        tap("Live piece")
        // Waits for the Start button to exist, because onNode would fail right away if the club
        // page had not loaded yet.
        until { compose.onAllNodes(hasContentDescription("Start Live piece")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Start Live piece") and hasClickAction()).performScrollTo().performClick()
        row(6)
        // Each tick is a pair whose first element is compared with the member's account id.
        until { synchronized(backend.state) { event.ticks.isNotEmpty() } }
        assertEquals(me, synchronized(backend.state) { event.ticks.first().first })
    }

    @Test
    fun aWorkoutAddedAfterRowingSkipsItsWarmUpWhenAsked() {
        tap("Skip")
        startTheDemoErg()
        // Starts a Just Row session first, so the templated workout is added mid-session rather
        // than started fresh.
        press("Just Row")
        press("Start Just Row")
        row(5)
        press("Session options")
        tap("Add a workout")
        compose.onAllNodesWithText(warmedUp.title)[0].performScrollTo().performClick()
        press("Start ${warmedUp.title}")
        // Adding a workout that opens with a warm-up block brings up the skip prompt.
        waitFor(WarmupSkipPrompt.TITLE)
        tap(WarmupSkipPrompt.SKIP)
        row(2)
        // The 20 s rep runs, not the 1:00 warm-up.
        assertTrue(shows(" / 0:20"))
    }

    @Test
    fun aPlanlessRollKeepsItsPlanHidden() {
        tap("Skip")
        startTheDemoErg()
        // Opens the planless workout by its title.
        tap(PlanlessWorkout.title)
        tap("Roll & Start")
        row(2)
        // NOW has to appear before the check below, so the absence of COMING is not just a screen
        // that has not loaded yet.
        waitFor("NOW")
        assertFalse(shows("COMING"))
    }

    @Test
    fun justRowIsSaved() {
        tap("Skip")
        startTheDemoErg()
        press("Just Row")
        press("Start Just Row")
        // 30 seconds of free rowing, long enough for the demo erg to cover more than the 50 metres
        // checked below.
        row(30)
        assertTrue(shows("FREE"))
        endAndSave()
        until { realm { it.sessions.fetchRowItems() }.isNotEmpty() }
        val saved = realm { it.sessions.fetchRowItems() }.single()
        // A Just Row session saves with no template runs.
        assertTrue(saved.runs.isEmpty())
        assertTrue(saved.summary.totalMeters!! > 50.0)
    }

    @Test
    fun aSessionKilledMidWayIsRecoveredAtTheNextStart() {
        tap("Skip")
        startTheDemoErg()
        startTheWorkout()
        // 25 seconds in, rep 1's rest is running.
        row(25)
        // The journal writes its buffered rows once they are five seconds old.
        Thread.sleep(5_500)
        // Moves both clocks again after the real-time wait.
        row(1)
        // Recreating the activity mid-session stands for the next app start; the session must then
        // come back out of the journal with its template run.
        compose.activityRule.scenario.recreate()
        until { realm { it.sessions.fetchRowItems() }.isNotEmpty() }
        val recovered = realm { it.sessions.fetchRowItems() }.single()
        assertEquals(listOf(template.title), recovered.runs.map { it.title })
        until { !shows("Nothing rowed yet") }
    }

    @Test
    fun theForegroundServiceRunsWithTheSession() {
        tap("Skip")
        press("Just Row")
        press("Start Just Row")
        // peek leaves the start intent in place; nextStartedService on the next line then takes
        // it.
        until { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(SessionForegroundService::class.java.name, started.component!!.className)
        // The service it starts goes to the foreground with the session's notification.
        val service = Robolectric.buildService(SessionForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(SessionForeground.TITLE, shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        end()
        var stopped: Intent? = null
        // Polls until a stop intent is recorded, keeping it in stopped for the check below.
        until { stopped = shadowOf(app).nextStoppedService; stopped != null }
        assertEquals(SessionForegroundService::class.java.name, stopped!!.component!!.className)
    }
}
