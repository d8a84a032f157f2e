/*
 * Drives the Clubs tab under Robolectric against one StubBackend that every test in the class
 * shares, started once in the companion and reached through a system property. Each test seeds the
 * backend's held state directly, then opens a realm on the active environment through show and
 * signs in with the code the backend last issued. It then steers the tab by clicking, or by
 * setting incoming to a route parsed from a club link. Checks wait for text or content
 * descriptions, idling the main looper on each poll, and then read the held state under its lock.
 * The realm kept in scope is closed after each test.
 */
package app.zenmerex.android.ui.clubs

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.app.ClubsTab
import app.zenmerex.android.app.RealmScope
import app.zenmerex.android.app.ZenmeRexApplication
import app.zenmerex.android.app.clubLinkRoute
import app.zenmerex.android.app.rememberClubsTabModel
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.Recording
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.BoardRow
import app.zenmerex.android.sync.PerformedWorkoutUpload
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SessionUpload
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.withComponentActivity
import app.zenmerex.stubs.android.AndroidKeyStoreStandIn
import app.zenmerex.stubs.backend.ClubMembership
import app.zenmerex.stubs.backend.HeldClub
import app.zenmerex.stubs.backend.HeldClubWorkout
import app.zenmerex.stubs.backend.HeldInvite
import app.zenmerex.stubs.backend.StubBackend
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Clubs tab on a real realm against the replacement backend: a club made there with one account as its admin, another joining. */
@RunWith(AndroidJUnit4::class)
class ClubsTabTest {
    /**
     * There is one server for the whole class, so clubs, accounts and invites seeded by earlier
     * tests stay held; each test uses its own emails and club names to keep them apart.
     */
    companion object {
        private val backend = StubBackend()

        @BeforeClass
        @JvmStatic
        fun start() {
            // Installed before the backend starts and before any test opens a realm.
            AndroidKeyStoreStandIn.install()
            backend.start()
            // Set before any realm is opened in this class. It names the backend's base URL under
            // AppEnvironment's property.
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
     * The realm opened by show or by a test. The series board test leaves it null, which is why
     * close is null-safe.
     */
    private var scope: RealmScope? = null
    /**
     * Snapshot state, so assigning a route after setContent recomposes ClubsTab with it. The tab's
     * onIncomingHandled sets it back to null.
     */
    private var incoming by mutableStateOf<app.zenmerex.android.app.ClubRoute?>(null)

    @After
    fun close() {
        scope?.close()
    }

    @Test
    fun joinByCodeAndSeeTheClub() {
        val code = backend.createClub("Tideway RC", "cox1@example.test")
        // With auto-approve on, pressing Join makes the account a member at once, and the role
        // check at the end depends on that. The held state is read and changed under its own lock
        // here, as everywhere in this class.
        synchronized(state) { state.clubByCode(code)!!.autoApprove = true }
        show("bow1@example.test")
        waitFor("You are in no clubs")
        compose.onNodeWithText("Join a club").performClick()
        compose.onNodeWithContentDescription("Club link or code").performTextInput(code)
        compose.onNodeWithText("Show the club").performClick()
        waitFor("Join")
        compose.onNodeWithText("Join").performClick()
        // The club page is recognised by the content description of its manage button, not by
        // text.
        waitFor("Manage this club", description = true)
        waitFor("Tideway RC")
        // The server's record, not the screen, settles that the joiner holds the plain "member"
        // role.
        assertEquals("member", synchronized(state) { state.clubByCode(code)!!.roleOf(state.accountByEmail("bow1@example.test")!!.id) })
    }

    @Test
    fun resultForTheClubWorkoutIsOnItsBoard() {
        val club = club("cox2@example.test", member = "bow2@example.test")
        val workout = workout(club, "2k test")
        show("bow2@example.test")
        // The result is uploaded before the link opens, so the board holds it on its first load.
        // 421 seconds is 7 minutes and 1 second, the "7:01" waited for below.
        upload(workout, seconds = 421.0)
        // Assigning the parsed route to incoming makes the tab that is already shown open the
        // workout's page.
        incoming = clubLinkRoute("${backend.baseUrl}/cw/${workout.id}", scope!!)
        waitFor("2k test")
        // The signed-in rower's own row is marked with a trailing " · you".
        waitFor("bow2 · you")
        waitFor("7:01")
    }

    @Test
    fun inviteLinkOpensItsDoorAndJoins() {
        val club = club("cox3@example.test")
        // A random token keeps this invite apart from any other held by the shared backend. It
        // expires an hour after now.
        val token = "invite-${UUID.randomUUID()}"
        synchronized(state) {
            val cox = state.accountByEmail("cox3@example.test")!!
            val invite = HeldInvite(UUID.randomUUID(), club.id, token, cox.id, Instant.now().plusSeconds(3600))
            state.clubInvites[invite.id] = invite
        }
        show("bow3@example.test")
        incoming = clubLinkRoute("${backend.baseUrl}/join/$token", scope!!)
        waitFor("cox3 invited you to join.")
        compose.onNodeWithText("Join ${club.name}").performClick()
        waitFor("Manage this club", description = true)
        // Redeeming through the page moves the held invite's state to "redeemed". first throws if
        // no invite carries the token.
        assertEquals("redeemed", synchronized(state) { state.clubInvites.values.first { it.token == token }.state })
    }

    @Test
    fun clubWorkoutLinkOpensItsDoorAndAsks() {
        val club = club("cox4@example.test")
        val workout = workout(club, "Pyramid")
        show("bow4@example.test")
        incoming = clubLinkRoute("${backend.baseUrl}/cw/${workout.id}", scope!!)
        // The account is not a member yet, so the workout link shows a join prompt instead of the
        // workout.
        waitFor("Join to see Pyramid.")
        compose.onNodeWithText("Ask to join").performClick()
        waitFor("Your request is with a club admin. Pyramid is waiting on the other side.")
        // Asking once leaves exactly one pending request for this club on the server.
        assertEquals(1, synchronized(state) { state.joinRequests.values.count { it.clubId == club.id && it.state == "pending" } })
    }

    @Test
    fun aSignInReplacesTheSignedOutText() {
        // With no email the realm opens signed out, and the tab shows its signed-out text.
        show(null)
        waitFor("Clubs need an account")
        // The sign-in happens after the content is set, so the tab must pick up the change without
        // being set again.
        signIn("bow6@example.test")
        waitFor("You are in no clubs")
    }

    @Test
    fun aListThatCannotLoadSettlesOnTheEmptyState() {
        // This realm only carries the sign-in. It is closed before the backend stops, and
        // show(null) then opens a fresh realm on the same environment that starts signed in.
        scope = app.container.openRealm(app.container.environment.active)
        signIn("bow7@example.test")
        scope!!.close()
        // Signed in, with the server down for the first load.
        backend.stop()
        // The finally block restarts the shared backend, so the tests that follow still find it
        // running.
        try {
            show(null)
            waitFor("You are in no clubs")
        } finally {
            backend.start()
        }
    }

    @Test
    fun leaveAClub() {
        val club = club("cox5@example.test", member = "bow5@example.test")
        show("bow5@example.test")
        waitFor(club.name)
        compose.onNodeWithText(club.name).performClick()
        waitFor("Manage this club", description = true)
        compose.onNodeWithContentDescription("Manage this club").performClick()
        waitFor("Leave club")
        compose.onNodeWithText("Leave club").performClick()
        waitFor("Leave")
        compose.onNodeWithText("Leave").performClick()
        waitFor("You are in no clubs")
        // After leaving, the held club has no role for the account, so roleOf gives null.
        assertNull(synchronized(state) { club.roleOf(state.accountByEmail("bow5@example.test")!!.id) })
    }

    @Test
    fun aSeriesBoardShowsTwoRowersOfOneNameTiedAtOneRank() {
        // tied.copy() equals tied, so the board gets two equal rows. The check is that both still
        // render, each with the same content description.
        val tied = BoardRow(rank = 1, name = "Sam", completed = 2, total = 3)
        compose.setContent {
            ZenmeRexTheme(darkTheme = false) {
                ClubSeriesView(SeriesSummary(UUID.randomUUID(), "Winter head"), SeriesBoardState.Loaded(listOf(tied, tied.copy())))
            }
        }
        assertEquals(2, compose.onAllNodesWithContentDescription("1, Sam, 2 of 3").fetchSemanticsNodes().size)
    }

    /** Signs [email] in on the active realm (when given) and shows the Clubs tab. */
    private fun show(email: String?) {
        // Stored in scope so that @After closes it and signIn and upload reach its account and
        // client.
        val realm = app.container.openRealm(app.container.environment.active).also { scope = it }
        if (email != null) signIn(email)
        compose.setContent {
            ZenmeRexTheme(darkTheme = false) {
                val model = rememberClubsTabModel(realm)
                ClubsTab(
                    scope = realm,
                    model = model,
                    onSignIn = {},
                    onStartWorkout = { _, _ -> },
                    incoming = incoming,
                    onIncomingHandled = { incoming = null },
                )
            }
        }
    }

    private fun signIn(email: String) = runBlocking {
        // The backend keeps the codes it issues. lastCode reads the latest one for this email, and
        // !! fails the test if none was issued.
        scope!!.account.requestCode(email)
        scope!!.account.signIn(email, backend.lastCode(email)!!)
    }

    /** A club made on the server with [admin] as its admin, and [member] (when given) in it. */
    private fun club(admin: String, member: String? = null): HeldClub {
        val code = backend.createClub("Club of $admin", admin)
        return synchronized(state) {
            val club = state.clubByCode(code)!!
            if (member != null) {
                // The member's account is made on the server if the email is new. It is then put
                // straight into the held club's members with role "member", with no join request.
                val account = state.accountByEmail(member) ?: state.newAccount(member)
                club.members[account.id] = ClubMembership(account.id, "member", Instant.now())
            }
            club
        }
    }

    /** A 2000 m club workout named [title] in [club]. */
    private fun workout(club: HeldClub, title: String): HeldClubWorkout = synchronized(state) {
        // One block, repeated once, holding a single 2000 m work entry with no target.
        val block = Block(UUID.randomUUID(), 1, listOf(BlockEntry.Work(id = UUID.randomUUID(), target = null, duration = Duration.Distance(2000))))
        HeldClubWorkout(UUID.randomUUID(), club.id, title, listOf(block), RestMode.Timed, ErgType.Rower, null, Instant.now())
            .also { state.clubWorkouts[it.id] = it }
    }

    /** A session of [workout] rowed in [seconds] and uploaded by the signed-in account. */
    private fun upload(workout: HeldClubWorkout, seconds: Double) = runBlocking {
        // Starts an hour in the past. endedAt adds the seconds truncated to whole seconds, so
        // 421.0 ends 421 s later.
        val started = Instant.now().minusSeconds(3600)
        // Uploaded through the realm's client as the signed-in account. The club workout's id is
        // sent both as templateId and as the performed workout's id.
        scope!!.client.uploadSession(
            SessionUpload(
                id = UUID.randomUUID(), startedAt = started, endedAt = started.plusSeconds(seconds.toLong()),
                templateId = workout.id, templateTitleSnapshot = workout.title, distanceMeters = 2000.0, elapsedSeconds = seconds,
                performedWorkouts = listOf(
                    PerformedWorkoutUpload(workout.id, workout.title, started, started.plusSeconds(seconds.toLong()), 1.0),
                ),
                recording = Recording(startedAt = started),
            ),
        )
    }

    // The main looper only runs when asked to under Robolectric, so each check lets it run first.
    private fun waitFor(text: String, description: Boolean = false) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (description) {
            compose.onAllNodes(androidx.compose.ui.test.hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
        } else {
            compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
