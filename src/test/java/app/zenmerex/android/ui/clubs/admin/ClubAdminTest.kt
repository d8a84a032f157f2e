/*
 * Drives the club admin pages under Robolectric against one StubBackend that the whole class
 * shares. Each test seeds a club and its related rows straight into the backend's held state, then
 * signs the owner or a member in through show. show renders ClubStackPage for the last route of a
 * snapshot-state stack, whose push, pop, leave and replace callbacks edit that list; tests also
 * navigate by assigning the stack directly. Clicks go through tap, which waits for lazy rows and
 * scrolls to them, or through press for sheets and alerts. Each result is then checked by polling
 * the held state under its lock until the server shows the change.
 */
package app.zenmerex.android.ui.clubs.admin

import app.zenmerex.android.ui.shared.withComponentActivity
import app.zenmerex.stubs.backend.ClubMembership
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.app.RealmScope
import app.zenmerex.android.app.ZenmeRexApplication
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.ui.clubs.ClubRoute
import app.zenmerex.android.ui.clubs.ClubStackPage
import app.zenmerex.android.ui.clubs.ClubsEnvironment
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.stubs.android.AndroidKeyStoreStandIn
import app.zenmerex.stubs.backend.HeldClub
import app.zenmerex.stubs.backend.HeldClubWorkout
import app.zenmerex.stubs.backend.HeldJoinRequest
import app.zenmerex.stubs.backend.HeldSeries
import app.zenmerex.stubs.backend.StubBackend
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The club admin screens on a real realm against the replacement backend, on the club navigation stack. */
@RunWith(AndroidJUnit4::class)
class ClubAdminTest {
    /**
     * Shared by every test in the class, so each test seeds its own club. Clubs from earlier tests
     * stay held, even under the same name.
     */
    companion object {
        private val backend = StubBackend()

        @BeforeClass
        @JvmStatic
        fun start() {
            AndroidKeyStoreStandIn.install()
            backend.start()
            // Set before any realm opens in this class, so the realms' clients reach this server's
            // base URL.
            System.setProperty(AppEnvironment.BACKEND_URL_PROPERTY, backend.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stop() = backend.stop()
    }

    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    private val app get() = ApplicationProvider.getApplicationContext<ZenmeRexApplication>()
    private val state get() = backend.state
    /**
     * The club navigation stack. ClubStackPage shows only its last route, so changing the list in
     * a test moves between pages the way the callbacks would.
     */
    private var stack by mutableStateOf(listOf<ClubRoute>())
    private var scope: RealmScope? = null

    @After
    fun close() {
        scope?.close()
    }

    /** Signs [email] in on the active realm and shows the club stack from [route]. */
    private fun show(email: String, route: (ClubSummary) -> ClubRoute, club: HeldClub) {
        val realm = app.container.openRealm(app.container.environment.active).also { scope = it }
        runBlocking {
            realm.account.requestCode(email)
            realm.account.signIn(email, backend.lastCode(email)!!)
        }
        val summary = runBlocking { realm.client.fetchMyClubs() }.first { it.id == club.id }
        // The stack starts as that single route.
        stack = listOf(route(summary))
        // pb5kSeconds and currentErg give fixed answers: no 5 k best, and a rower.
        val env = ClubsEnvironment(
            client = realm.client,
            pb5kSeconds = { null },
            currentErg = { ErgType.Rower },
            onStartWorkout = { _, _ -> },
            onOpenUrl = {},
            // The builder's stand-in: the new workout is a 4 x 500 m, saved to the club at once.
            onCreateClubWorkout = { c, _, done ->
                realm.coroutineScope.launch { done(realm.client.createClubWorkout(c.id, intervals("4 x 500"))) }
            },
        )
        compose.setContent {
            ZenmeRexTheme(darkTheme = false) {
                ClubStackPage(
                    route = stack.last(),
                    env = env,
                    onPush = { stack = stack + it },
                    onPop = { stack = stack.dropLast(1) },
                    onLeft = { stack = stack.take(1) },
                    onReplaceTop = { stack = stack.dropLast(1) + it },
                )
            }
        }
    }

    /** A club owned by [email] (the account made if new). */
    private fun club(email: String, name: String = "Tideway RC"): HeldClub = synchronized(state) {
        val owner = state.accountByEmail(email) ?: state.newAccount(email)
        state.newClub(name, owner)
    }

    /**
     * Every read or change of the held state in this class goes through this lock.
     */
    private fun <T> held(read: () -> T): T = synchronized(state) { read() }

    // The main looper only runs when asked to under Robolectric, so each check lets it run first.
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        val row = hasText(text) and hasClickAction()
        // A lazy list composes only the rows in view, and its rows may still be loading: wait until
        // the row is there or the list can be scrolled to it.
        until {
            compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() ||
                runCatching { compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(row) }.isSuccess
        }
        // onLast takes the last matching node and scrolls it into view before clicking, since the
        // row may have been reached only through the list's scrolling.
        compose.onAllNodes(row).onLast().performScrollTo().performClick()
    }

    /** Presses a button of a sheet or an alert (no scrolling there). */
    private fun press(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()

    @Test
    fun aMembersPageWhoseOwnLoadFailsSaysSo() {
        val club = club("cox9@example.test")
        // Opened before the club's detail arrived, and the club is gone from the server when the page asks.
        show("cox9@example.test", { held { state.clubs.remove(club.id) }; ClubRoute.Members(it, null, false) }, club)
        waitFor("Couldn't load members.")
    }

    @Test
    fun approvesAJoinRequest() {
        val club = club("cox@example.test")
        // A pending join request from a new account with a display name, held on the server before
        // the admin signs in.
        val rita = held {
            val rita = state.newAccount("rita@example.test").apply { displayName = "Rita" }
            val request = HeldJoinRequest(UUID.randomUUID(), club.id, rita.id, "Rowed at Putney", Instant.now())
            state.joinRequests[request.id] = request
            rita
        }
        // The requests page over the members page, which holds the detail from before the decision.
        show("cox@example.test", { ClubRoute.Members(it, runBlocking { scope!!.client.fetchClubDetail(club.id) }, true) }, club)
        // The requests page is pushed over it, with the requests fetched now.
        stack = stack + ClubRoute.AdminRequests(stack.last().club, runBlocking { scope!!.client.fetchClubRequests(club.id) })
        waitFor("Rita")
        tap("Approve")
        // Approval goes through the server. The test waits until the held club lists the requester
        // as a member before checking the emptied page.
        until { held { club.members[rita.id]?.role } == "member" }
        waitFor("Nobody is waiting.")
        // Back on the members page, Rita is among them.
        stack = stack.dropLast(1)
        waitFor("Rita")
    }

    @Test
    fun createsAndWithdrawsAnInvite() {
        val club = club("cox@example.test")
        show("cox@example.test", { ClubRoute.AdminInvites(it) }, club)
        waitFor("No invites yet.")
        tap("Create a personal invite")
        // Creating one invite adds exactly one held invite for this club.
        until { held { state.clubInvites.values.count { it.clubId == club.id } } == 1 }
        waitFor("Anyone with the link")
        tap("Withdraw")
        // tap hits the row's Withdraw; press then confirms in the alert that follows, whose button
        // has the same text.
        press("Withdraw")
        // single throws if withdrawing made a second invite instead of changing the first.
        until { held { state.clubInvites.values.single { it.clubId == club.id }.state } == "revoked" }
        waitFor("Withdrawn")
    }

    @Test
    fun renamesTheClubAndSetsItsTimeZoneAndColour() {
        val club = club("cox@example.test")
        show("cox@example.test", { ClubRoute.Admin(it) }, club)
        // The page title shows while the club loads; its rows come after.
        waitFor("Time zone")
        tap("Name")
        // The field is cleared before typing, so the new name replaces the old one instead of
        // extending it.
        compose.onNodeWithContentDescription("Name").performTextClearance()
        compose.onNodeWithContentDescription("Name").performTextInput("Tideway Scullers")
        press("Rename")
        until { held { club.name } == "Tideway Scullers" }

        tap("Time zone")
        // Typing narrows the list, so the Oslo row can be found.
        compose.onNodeWithContentDescription("Search time zones").performTextInput("Oslo")
        tap("Europe/Oslo")
        until { held { club.timeZone } == "Europe/Oslo" }
        // Dropping the top route brings the settings page back.
        stack = stack.dropLast(1)

        // The settings load again on the way back.
        waitFor("Time zone")
        tap("Colour")
        tap("Red")
        tap("Save colour")
        // The chosen colour is stored on the held club as a colour string.
        until { held { club.brandColour } == "#C8102E" }
    }

    @Test
    fun createsAClubWorkoutAndPlacesItInANewSeries() {
        val club = club("cox@example.test")
        show("cox@example.test", { ClubRoute.ManageWorkouts(it) }, club)
        waitFor("Manage workouts")
        // The builder given in show saves a 4 x 500 workout to the club at once, so its title
        // appears on the page.
        tap("New workout")
        waitFor("4 x 500")
        // single throws unless exactly one workout exists for this club.
        val workout = held { state.clubWorkouts.values.single { it.clubId == club.id } }

        // Replaces the whole stack with the series list, reusing the club summary from the current
        // top route.
        stack = listOf(ClubRoute.AdminSeriesList(stack.last().club))
        compose.onNode(hasContentDescription("New series") and hasClickAction()).performClick()
        compose.onNodeWithContentDescription("Name").performTextInput("Winter head")
        tap("Custom dates")
        press("Create series")
        waitFor("Series settings")
        val series = held { state.clubSeries.values.single { it.clubId == club.id } }
        assertEquals("Winter head", series.name)

        tap("Add workout")
        tap("4 x 500")
        press("Add to Winter head")
        // Adding goes to the server. The test waits until the held series lists the workout's id.
        until { held { workout.id in series.workoutIds } }
    }

    @Test
    fun changesTheSeriesScheduleThroughItsPreview() {
        val club = club("cox@example.test")
        val series = held {
            // The workout's blocks come from a template titled "2k test". Its rest mode comes from
            // another template, whose title plays no part.
            val w = HeldClubWorkout(UUID.randomUUID(), club.id, "2k test", intervals("2k test").blocks, intervals("").restMode, ErgType.Rower, null, Instant.now())
            state.clubWorkouts[w.id] = w
            HeldSeries(UUID.randomUUID(), club.id, "Spring series", Instant.now()).also {
                it.workoutIds += w.id
                state.clubSeries[it.id] = it
            }
        }
        // single throws unless the club has exactly one series. The route's empty workout list
        // makes the page fetch the workouts itself.
        show("cox@example.test", { c ->
            val summary = runBlocking { scope!!.client.fetchClubSeries(c.id) }.single()
            // Opened from the list before its workouts loaded: the page loads them itself.
            ClubRoute.AdminSeries(c, summary, emptyList())
        }, club)
        waitFor("Series settings")
        // Scrolling to the row succeeds only once the page has loaded the series' workouts on its
        // own.
        until { runCatching { compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("2k test")) }.isSuccess }
        tap("Change the series' dates")
        // The picker for the Opens date is opened and the test goes straight to the preview, so
        // whatever date the picker starts on is kept; the check below expects that to be today.
        compose.onNodeWithContentDescription("Choose Opens").performClick()
        press("See what changes")
        // The section's header is set in capitals.
        waitFor("DATES THAT CHANGE")
        waitFor("2k test")
        press("Save")
        // Today's date in Europe/Stockholm, worked out after the save was pressed.
        val today = LocalDate.now(ZoneId.of("Europe/Stockholm"))
        until { held { series.opensOn } == today }
    }

    @Test
    fun aMemberSeesThePlacedWorkout() {
        val club = club("cox@example.test")
        held {
            val w = HeldClubWorkout(UUID.randomUUID(), club.id, "Pyramid", intervals("Pyramid").blocks, intervals("").restMode, ErgType.Rower, null, Instant.now())
            w.onItsOwn = false
            state.clubWorkouts[w.id] = w
            HeldSeries(UUID.randomUUID(), club.id, "Spring series", Instant.now()).also {
                it.workoutIds += w.id
                state.clubSeries[it.id] = it
            }
            // A plain member of the club, who opens the club page below.
            val bow = state.newAccount("bow@example.test")
            club.members[bow.id] = ClubMembership(bow.id, "member", Instant.now())
        }
        show("bow@example.test", { ClubRoute.Detail(it) }, club)
        // The series band's header is set in capitals.
        waitFor("SPRING SERIES")
        waitFor("Pyramid")
        // The workout shows on the club's own page, and nothing was pushed.
        assertTrue(stack.size == 1)
    }

    /** Four 500 m pieces with 90 s rests. */
    private fun intervals(title: String): WorkoutTemplate {
        // A fixed instant, used for both of the template's timestamps.
        val at = Instant.parse("2025-02-01T10:00:00Z")
        // Four repeats of 500 m of work then 90 s of rest: 2000 m of work and 6 minutes of rest in
        // all.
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
}
