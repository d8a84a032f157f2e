/*
 * Drives the Erg tab end to end under Robolectric against a StubBackend that starts once for the
 * class. Each test signs an account in and seeds templates or server records directly, then show()
 * composes the tab over the active realm with a SessionModel built the way the app root builds it.
 * Interaction goes through small finders (tap, menu, open), and every wait goes through until,
 * which idles the main looper before each check. Assertions read both sides: the realm captured in
 * scope for the device, and backend.state for the server, always read under its lock.
 */
package app.zenmerex.android.ui.library

import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.app.ErgTab
import app.zenmerex.android.app.RealmScope
import app.zenmerex.android.app.SessionModel
import app.zenmerex.android.app.ZenmeRexApplication
import app.zenmerex.android.app.rememberWorkoutsTabModel
import app.zenmerex.android.app.saveAndSync
import app.zenmerex.android.app.sharedLinkTarget
import app.zenmerex.android.ble.PM5Preferences
import app.zenmerex.android.ble.PM5ProgramLoader
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.RecordingReducer
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.persistence.SessionJournal
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.ui.connect.rememberDeviceRadios
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.withComponentActivity
import app.zenmerex.stubs.android.AndroidKeyStoreStandIn
import app.zenmerex.stubs.backend.ClubMembership
import app.zenmerex.stubs.backend.HeldClubWorkout
import app.zenmerex.stubs.backend.HeldSeries
import app.zenmerex.stubs.backend.LogbookResult
import app.zenmerex.stubs.backend.StubBackend
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Erg tab on a real realm against the replacement backend, with a live session as the root builds it. */
@RunWith(AndroidJUnit4::class)
class ErgTabTest {
    companion object {
        /**
         * Shared by all tests in the class, so each test signs in with its own email. That keeps
         * one test's records out of another's lookups, such as account(...) and the single()
         * calls.
         */
        private val backend = StubBackend()

        @BeforeClass
        @JvmStatic
        fun start() {
            AndroidKeyStoreStandIn.install()
            backend.start()
            // Points the app at this class's backend through a system property, set before any
            // test opens a realm or composes the tab.
            System.setProperty(AppEnvironment.BACKEND_URL_PROPERTY, backend.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stop() = backend.stop()
    }

    private val compose = createComposeRule()

    /**
     * The compose rule is registered only through this chain, which withComponentActivity builds
     * from it.
     */
    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    /**
     * A getter, so each access asks ApplicationProvider for the application of the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<ZenmeRexApplication>()
    /**
     * Compose state: assigning it from the test recomposes ErgTab with a new shared link, and the
     * tab's onSharedLinkDone sets it back to null.
     */
    private var link by mutableStateOf<SharedLinkTarget?>(null)
    /**
     * Set from inside show()'s composition, so it is read only after show() has composed at least
     * once; earlier, lateinit throws.
     */
    private lateinit var scope: RealmScope
    /**
     * The live SessionModel handed to the tab, kept so tests can check which workout it started.
     */
    private lateinit var session: SessionModel

    /** The tab as the root shows it: the active realm, its workouts model and live session. */
    private fun show() = compose.setContent {
        // Collected as state, so a change of active environment recomposes and the remember below
        // opens the matching realm.
        val env by app.container.environment.activeFlow.collectAsState()
        val realm = remember(env) { app.container.openRealm(env).also { scope = it } }
        // key(realm) drops everything remembered under it when the realm changes. Radios, the
        // session and the workouts model are then rebuilt for the new realm rather than kept from
        // the old one.
        key(realm) {
            val radios = rememberDeviceRadios(realm.defaults)
            // remember(realm) keeps one SessionModel across recompositions; its persist hook saves
            // and syncs each session through saveAndSync on this realm.
            val live = remember(realm) {
                SessionModel(
                    radios = radios,
                    loader = PM5ProgramLoader(radios.programmer, radios.stream),
                    pm5Preferences = PM5Preferences(realm.defaults),
                    profile = realm.profile,
                    journal = SessionJournal(realm.journalFile),
                    scope = realm.coroutineScope,
                    persist = { saveAndSync(it, realm) },
                ).also { session = it }
            }
            val model = rememberWorkoutsTabModel(realm)
            ZenmeRexTheme(darkTheme = false) {
                // The sign-in and import callbacks do nothing, since no test here goes through
                // those screens.
                ErgTab(realm, model, live, onSignIn = {}, onOpenImport = {}, sharedLink = link, onSharedLinkDone = { link = null })
            }
        }
    }

    /** Signs [email] in on the active realm, as the sign-in sheet does. */
    private fun signIn(email: String) = runBlocking {
        // Opens and closes its own realm on the active environment, separate from the one show()
        // composes.
        val realm = app.container.openRealm(app.container.environment.active)
        realm.account.requestCode(email)
        // lastCode returns the code the backend issued for this email; !! fails the test if none
        // was issued.
        realm.account.signIn(email, backend.lastCode(email)!!)
        realm.close()
    }

    /** Saves [template] on the device and on the server, with [attempts] sessions rowed on it. */
    private fun mine(template: WorkoutTemplate, attempts: Int = 0) = runBlocking {
        val realm = app.container.openRealm(app.container.environment.active)
        realm.templates.save(template)
        // Pushed at once, so the server holds the template before a test reads backend.state or
        // opens it from another account.
        realm.sync.pushTemplateNow(template)
        // Attempt n starts n days (86_400 s each) after one fixed instant, so attempts = 2 gives
        // two starts one day apart. Each synced session carries the template's id and title.
        repeat(attempts) { realm.sync.syncSession(rowed(Instant.parse("2025-03-01T07:30:00Z").plusSeconds(86_400L * it)), template.id, template.title) }
        realm.close()
    }

    /**
     * Locks backend.state for the read, as every server-state access in this class does; !! makes
     * an unknown email fail at once.
     */
    private fun account(email: String) = synchronized(backend.state) { backend.state.accountByEmail(email)!! }

    /**
     * Returns null once the server no longer holds the template, which the delete test waits for.
     */
    private fun held(id: UUID) = synchronized(backend.state) { backend.state.templates[id] }

    // The main looper only runs when asked to under Robolectric, so each check lets it run first.
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * With substring, a label matches inside longer text, such as an attempts count within a
     * summary line.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        until { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Needs exactly one clickable node with this text; scrolling first brings a row that is off
     * screen into view before the click.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    private fun menu(choice: String) {
        compose.onNodeWithContentDescription("More").performClick()
        // The popup filter picks the menu item rather than another node on screen with the same
        // text.
        compose.onNode(hasText(choice) and hasAnyAncestor(isPopup())).performClick()
    }

    /** Opens [title]'s detail from the library: the row expands, then More info. */
    private fun open(title: String) {
        waitFor(title)
        // The first match is taken because the title can appear more than once in the library.
        compose.onAllNodesWithText(title)[0].performScrollTo().performClick()
        tap("More info...")
    }

    @Test
    fun aWorkoutCreatedInTheBuilderIsListedAndStarts() {
        show()
        compose.onNodeWithContentDescription("Add a workout").performClick()
        // Chooses New workout from the add menu, then names it and adds one Work step from the
        // step popup.
        compose.onNode(hasText("New workout") and hasAnyAncestor(isPopup())).performClick()
        compose.onNodeWithContentDescription("Workout name").performTextReplacement("Steady twenty")
        compose.onNodeWithContentDescription("Add step").performScrollTo().performClick()
        compose.onNode(hasText("Work") and hasAnyAncestor(isPopup())).performClick()
        // Moves the compose test clock 400 ms ahead, so clock-driven animation after the step
        // choice moves on before Save is looked up.
        compose.mainClock.advanceTimeBy(400)
        compose.onNodeWithText("Save").performClick()

        // The editor's own name field shows the title too: wait for the save and the editor to close.
        until {
            runBlocking { scope.templates.fetchAll() }.map { it.title } == listOf("Steady twenty") &&
                compose.onAllNodesWithContentDescription("Workout name").fetchSemanticsNodes().isEmpty()
        }
        waitFor("Steady twenty")
        compose.onAllNodesWithText("Steady twenty")[0].performScrollTo().performClick()
        // Expanding the row shows its Start control, which is found by content description.
        compose.onNode(hasContentDescription("Start Steady twenty")).performScrollTo().performClick()
        // Passes only when the session is active under this workout's title, which shows that
        // Start reached the SessionModel.
        until { session.isActive && session.state.value.activeTemplateTitle == "Steady twenty" }
    }

    @Test
    fun editingAWorkoutWithAttemptsAsksForAVersion() {
        signIn("ann@example.test")
        val template = intervals("Four by five hundred")
        // One synced attempt makes this an edit to a workout already rowed, which is what brings
        // up the version prompt.
        mine(template, attempts = 1)
        show()
        open("Four by five hundred")
        // Confirms the detail shows the seeded attempt before editing.
        waitFor("1 attempt", substring = true)

        menu("Edit")
        compose.onNodeWithContentDescription("Add step").performScrollTo().performClick()
        compose.onNode(hasText("Cool-down") and hasAnyAncestor(isPopup())).performClick()
        compose.onNodeWithText("Save").performClick()
        // Saving a workout that has attempts stops at a prompt, and Save anyway confirms it.
        waitFor("Save anyway")
        compose.onNode(hasText("Save anyway") and hasClickAction()).performClick()
        // The server copy reaches version 2, and its blocks grow from the one interval block to
        // two with the added cool-down.
        until { held(template.id)?.version == 2 }
        assertEquals(2, held(template.id)!!.blocks.size)
        // The detail then shows a v1 label, matched as a substring.
        waitFor("v1", substring = true)
    }

    @Test
    fun deletingAWorkoutRemovesItHereAndOnTheServer() {
        signIn("bob@example.test")
        val template = intervals("Doomed")
        mine(template)
        show()
        open("Doomed")
        menu("Delete")
        // Deletion is checked on both sides: first the server, then the realm the tab uses.
        until { held(template.id) == null }
        until { runBlocking { scope.templates.fetch(template.id) } == null }
        // The tab is back at the library, which carries the add control, and no node shows the
        // title.
        compose.onNodeWithContentDescription("Add a workout").assertExists()
        assertTrue(compose.onAllNodesWithText("Doomed").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aSharedLinkOpensOnASecondAccountAndAddsTheWorkout() {
        signIn("cat@example.test")
        val template = intervals("Shared pyramid")
        mine(template)
        show()
        open("Shared pyramid")
        menu("Share a link")
        // backend.state.shares maps share codes to template ids; this waits until one of them
        // points at this template.
        until { synchronized(backend.state) { template.id in backend.state.shares.values } }
        // single() fails if more than one code points at the template.
        val code = synchronized(backend.state) { backend.state.shares.entries.single { it.value == template.id }.key }
        // The same code must appear on screen once the link exists.
        waitFor(code)

        // A second account signs in on the same environment while the tab stays composed. The link
        // is then resolved against the tab's realm scope.
        signIn("dan@example.test")
        // Set inside runOnIdle, so the state write happens on the UI thread between frames; the
        // URL has the form baseUrl/w/code.
        compose.runOnIdle { link = sharedLinkTarget("${backend.baseUrl}/w/$code", scope) }
        // The sheet names the sharer by the first account's name, matched as a substring.
        waitFor("Shared by cat", substring = true)
        tap("Add to my workouts")
        waitFor("Added to your workouts")
        // The added copy must be the only server template owned by the second account, and the
        // device realm must hold it under the same id.
        val copy = synchronized(backend.state) { backend.state.templates.values.single { it.owner == account("dan@example.test").id } }
        assertEquals("Shared pyramid", copy.title)
        assertTrue(runBlocking { scope.templates.fetch(copy.id) } != null)
    }

    @Test
    fun pastResultsFromTheLogbookAreImportedIntoAWorkout() {
        signIn("eva@example.test")
        val template = intervals("Steady 5k")
        mine(template)
        synchronized(backend.state) {
            // Marks the account as connected to the logbook and gives it one result, with logbook
            // id 71 and this template's title.
            val eva = account("eva@example.test")
            eva.logbookConnected = true
            backend.state.logbookResults[eva.id] = mutableListOf(
                LogbookResult(71, Instant.parse("2025-01-10T18:00:00Z"), 1210.0, 5000.0, ErgType.Rower, "Steady 5k"),
            )
        }
        show()
        open("Steady 5k")
        menu("Import past results from Concept2")
        // One seeded result gives a one-session import button.
        waitFor("Import 1 session")
        tap("Import 1 session")
        until {
            // orEmpty covers an account with no imports recorded yet; the wait ends when id 71 is
            // recorded for it.
            synchronized(backend.state) { backend.state.importedResults[account("eva@example.test").id].orEmpty().any { it.logbookId == 71 } }
        }
        // The detail then counts the imported result as an attempt.
        waitFor("1 attempt", substring = true)
    }

    @Test
    fun aMembersErgTabListsTheClubsOpenWorkoutAndStartsIt() {
        signIn("gus@example.test")
        synchronized(backend.state) {
            val state = backend.state
            // The club's owner is a separate new account, and the signed-in account joins it with
            // the role "member".
            val club = state.newClub("Tideway RC", state.newAccount("cox@example.test"))
            club.members[account("gus@example.test").id] = ClubMembership(account("gus@example.test").id, "member", Instant.now())
            val plan = intervals("Club pyramid")
            // The club workout copies the plan's title, blocks and rest mode, for a rower.
            val workout = HeldClubWorkout(UUID.randomUUID(), club.id, plan.title, plan.blocks, plan.restMode, ErgType.Rower, null, Instant.now())
            state.clubWorkouts[workout.id] = workout
            // Placed in a series without dates of its own, so its window is open now.
            val series = HeldSeries(UUID.randomUUID(), club.id, "Spring series", Instant.now())
            series.workoutIds += workout.id
            state.clubSeries[series.id] = series
        }
        show()
        // Both the workout title and the club name must show before the row is opened.
        waitFor("Club pyramid")
        waitFor("Tideway RC")
        compose.onAllNodesWithText("Club pyramid")[0].performScrollTo().performClick()
        compose.onNode(hasContentDescription("Start Club pyramid")).performScrollTo().performClick()
        until { session.isActive && session.state.value.activeTemplateTitle == "Club pyramid" }
    }

    /** Four 500 m pieces with 90 s rests. */
    private fun intervals(title: String): WorkoutTemplate {
        // Fixed creation and update times; only the ids are random.
        val at = Instant.parse("2025-02-01T10:00:00Z")
        // One block repeated 4 times, each a 500 m work piece then 90 s of rest, so a full pass is
        // 2000 m of work.
        val block = Block(
            id = UUID.randomUUID(),
            repeatCount = 4,
            entries = listOf(
                BlockEntry.Work(id = UUID.randomUUID(), target = null, duration = Duration.Distance(500)),
                BlockEntry.Rest(id = UUID.randomUUID(), duration = Duration.Time(90)),
            ),
        )
        return WorkoutTemplate(UUID.randomUUID(), title, listOf(block), at, at, ergType = ErgType.Rower)
    }

    /** A short recorded session that started at [startedAt]. */
    private fun rowed(startedAt: Instant): Session {
        // Six rows, t = 0..5, at a steady 4 m/s: distance grows 4 m per second to 20 m in the last
        // row. The pace of 125.0 matches 500 m at 4 m/s (500 / 4 = 125).
        val rows = (0..5).map { t ->
            RecordingReducer.Row(
                t = t, ergElapsed = t.toDouble(), distance = 4.0 * t, speed = 4.0, pace = 125.0,
                hr = 140, workoutState = 1, cycle = t, strokeRate = 24, strokeWatts = 180, fresh = true,
            )
        }
        // Assembled with an empty second list and default scalars.
        val recording = RecordingReducer.assemble(startedAt, rows, emptyList(), RecordingReducer.Scalars())
        // endedAt is five seconds after the start, matching the last row's t = 5.
        return Session(
            id = UUID.randomUUID(),
            startedAt = startedAt,
            endedAt = startedAt.plusSeconds(5),
            recording = recording,
            timeZoneIdentifier = "Europe/London",
        )
    }
}
