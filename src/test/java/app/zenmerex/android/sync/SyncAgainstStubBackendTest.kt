/*
 * Joins the real sync classes against a StubBackend that each test instance starts. Those classes
 * are the credentials, client, sync memory, file-backed pending queue and coordinator, run over
 * in-memory defaults and a map-backed secret store. The backend URL reaches the app through a
 * system property, which is set before any sync object is built and cleared in tearDown. Most
 * tests first sign in by requesting a code, which the stub exposes through lastCode, and verifying
 * it. They then drive the coordinator: a queued upload that survives a backend outage, a template
 * push that waits on a version decision before a pull into an empty store, and update states
 * raised by build numbers.
 */
package app.zenmerex.android.sync

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.RecordingReducer
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.persistence.InMemoryDefaults
import app.zenmerex.android.persistence.PendingQueueFile
import app.zenmerex.android.persistence.RoomStack
import app.zenmerex.android.persistence.SyncMemory
import app.zenmerex.android.persistence.TemplateRepository
import app.zenmerex.stubs.backend.StubBackend
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The app's sync classes, joined as the app joins them, against the replacement backend in stubs/. */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class SyncAgainstStubBackendTest {
    /**
     * Holds the pending-queue file and is deleted after each test.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * Started when the test instance is built, so each test method gets a fresh backend.
     */
    private val backend = StubBackend().start()
    private val email = "rower@example.com"
    private lateinit var credentials: SyncCredentials
    private lateinit var updates: AppUpdateStatus
    private lateinit var client: SyncClient
    private lateinit var memory: SyncMemory
    private lateinit var coordinator: SyncCoordinator
    /**
     * With SupervisorJob, one failed background sync doesn't cancel the others; the scope is
     * cancelled in tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Room stacks opened during a test, closed in tearDown.
     */
    private val stacks = mutableListOf<RoomStack>()

    @Before
    fun joinTheApp() {
        // Points AppEnvironment at the stub before the credentials and client are created.
        System.setProperty(AppEnvironment.BACKEND_URL_PROPERTY, backend.baseUrl)
        val defaults = InMemoryDefaults()
        // A concurrent map, since the coordinator's work can run on IO threads alongside the test.
        val secrets = object : SecretStore {
            val values = ConcurrentHashMap<String, String>()
            override fun secret(account: String): String? = values[account]
            override fun setSecret(account: String, value: String) { values[account] = value }
            override fun clearSecret(account: String) { values.remove(account) }
        }
        // The RealmWipe callback does nothing here.
        credentials = SyncCredentials(defaults, secrets, AppEnvironmentController(defaults, RealmWipe { }))
        updates = AppUpdateStatus()
        client = SyncClient(AppSyncContext(credentials), updates)
        memory = SyncMemory(defaults) { "" }
        // Queued uploads go to a JSON file under the temporary folder, with a serializer for each
        // upload kind.
        val queue = PendingQueueFile(folder.newFile("pending.json"), SessionUpload.serializer(), TemplateUpload.serializer())
        coordinator = SyncCoordinator(client, credentials, queue, memory, scope)
    }

    @After
    fun tearDown() {
        // The scope is cancelled first, so no sync work is still running when the stacks close and
        // the backend stops.
        scope.cancel()
        stacks.forEach { it.close() }
        backend.stop()
        // Cleared so the stub URL doesn't leak into other tests.
        System.clearProperty(AppEnvironment.BACKEND_URL_PROPERTY)
    }

    /** What AccountSession.signIn does with a mailed code, up to saving the account. */
    private suspend fun signIn(): SignedIn {
        client.requestSignInCode(email)
        // The stub keeps the last code mailed to each address, so the test needn't read any mail.
        val signed = client.verifySignInCode(email, backend.lastCode(email)!!)
        // The account id, token and name are saved before returning, so later client calls are
        // authenticated.
        credentials.accountId = signed.accountId
        credentials.saveToken(signed.token)
        credentials.username = signed.name
        return signed
    }

    @Test
    fun signsInByMailedCode() = runBlocking {
        val requested = client.requestSignInCode(email)
        assertTrue(requested.sent)
        val code = backend.lastCode(email)!!
        try {
            // A wrong code is chosen so that it can never equal the real one: "111111" if the real
            // code is "000000", otherwise "000000".
            client.verifySignInCode(email, if (code == "000000") "111111" else "000000")
            fail("a wrong code signed in")
        } catch (error: SyncError.Http) {
            // A wrong code is rejected with HTTP 400 and a detail message from the server.
            assertEquals(400, error.status)
            assertNotNull(error.serverDetail)
        }
        val signed = client.verifySignInCode(email, code)
        // The first sign-in of this address on a fresh backend creates the account.
        assertTrue(signed.isNew)
        credentials.accountId = signed.accountId
        credentials.saveToken(signed.token)
        val me = client.fetchMe()
        assertEquals(email, me.email)
        assertEquals(signed.accountId, me.accountId)
        // The mailed link carries a token of its own that fetchMe vets.
        val link = SignInLink.parse(backend.lastLink(email)!!, credentials.authCallbackScheme)!!
        // The link resolves to the same account as the code sign-in.
        assertEquals(signed.accountId, link.accountId)
        // fetchMe is given the link's token instead of the saved one.
        assertEquals(email, client.fetchMe(link.token).email)
    }

    @Test
    fun queuedSessionIsUploadedAfterTheServerWasDown() = runBlocking {
        signIn()
        // The server must accept the heart-rate consent before the session is synced.
        assertTrue(client.recordHRConsent())
        val session = session()
        // With the backend down, the sync fails and the session stays in the queue: one pending
        // item and a recorded error.
        backend.stop()
        coordinator.syncSession(session, templateId = null, templateTitle = null)
        assertEquals(1, coordinator.status.value.pendingCount)
        assertNotNull(coordinator.status.value.lastError)

        backend.start()
        // After the restart, flushNow drains the queue and clears the error.
        coordinator.flushNow()
        assertEquals(0, coordinator.status.value.pendingCount)
        assertNull(coordinator.status.value.lastError)
        assertEquals(listOf(session.id), client.fetchSessions().map { it.id })
        assertEquals(session.recording, client.fetchSessionDetail(session.id).recording)
        // Reconciling the session's own id together with a random one returns only the ids the
        // server holds for this account.
        assertEquals(listOf(session.id), client.reconcileSessions(listOf(session.id, UUID.randomUUID())).mine)
    }

    @Test
    fun templateIsPushedEditedWithAVersionDecisionAndPulledIntoAnEmptyStore() = runBlocking {
        signIn()
        val template = template(repeats = 4)
        coordinator.pushTemplateNow(template)
        // A successful push records the template's base in sync memory.
        assertNotNull(memory.templateBase(template.id))
        // One attempt on it makes a change of what it rows cost a version.
        coordinator.syncSession(session(), template.id, template.title)
        // Editing the repeat count from 4 to 5 changes what the template rows.
        val edited = template.copy(blocks = template.blocks.map { it.copy(repeatCount = 5) }, updatedAt = Instant.now())
        // The one session synced against the template counts as one attempt that a change would
        // affect.
        assertEquals(1, coordinator.versionCost(edited)?.attempts)
        // Because of that attempt, this push is held back to await a decision; the server still
        // has 4 repeats.
        coordinator.pushTemplateNow(edited)
        assertTrue(template.id in memory.awaitingDecision)
        assertEquals(4, client.fetchTemplates().single().blocks.single().repeatCount)

        // Choosing Version resolves the pending decision, and afterwards no version cost remains.
        assertTrue(coordinator.saveEdit(edited, VersionChoice.Version))
        assertTrue(template.id !in memory.awaitingDecision)
        assertNull(coordinator.versionCost(edited))

        // A fresh, empty store, added to `stacks` so tearDown closes it.
        val stack = RoomStack.inMemory(ApplicationProvider.getApplicationContext()).also { stacks += it }
        // The store is scoped to the signed-in account.
        val store = TemplateRepository(stack) { credentials.accountId }
        coordinator.pullTemplates(store)
        val pulled = store.fetch(template.id)!!
        assertEquals(edited.title, pulled.title)
        assertEquals(5, pulled.blocks.single().repeatCount)
        // The pulled template's updatedAt equals the base held in sync memory.
        assertEquals(memory.templateBase(template.id), pulled.updatedAt)
    }

    @Test
    fun anUpgradeRequiredAnswerReachesAppUpdateStatus() = runBlocking {
        signIn()
        // A recommended build above this one only sets Recommended; the call still succeeds.
        backend.recommendedBuild = ClientVersion.build + 1
        client.fetchMe()
        assertEquals(AppUpdateStatus.State.Recommended, updates.state.value)

        // A minimum build above this one makes the next call throw UpgradeRequired and sets the
        // Required state.
        backend.minimumBuild = ClientVersion.build + 1
        try {
            client.fetchMe()
            fail("an outdated build was served")
        } catch (error: SyncError.UpgradeRequired) {
            assertNotNull(error.storeUrl)
        }
        val state = updates.state.value as AppUpdateStatus.State.Required
        assertTrue(state.message.isNotBlank())
        assertNotNull(state.storeUrl)
    }

    /**
     * Six one-second rows at 4 m/s, ending 5 s after the start, as in the persistence tests.
     */
    private fun session(startedAt: Instant = Instant.parse("2025-03-01T07:30:00Z")): Session {
        val rows = (0..5).map { t ->
            RecordingReducer.Row(
                t = t, ergElapsed = t.toDouble(), distance = 4.0 * t, speed = 4.0, pace = 125.0,
                hr = 140, workoutState = 1, cycle = t, strokeRate = 24, strokeWatts = 180, fresh = true,
            )
        }
        val recording = RecordingReducer.assemble(startedAt, rows, emptyList(), RecordingReducer.Scalars())
        return Session(
            id = UUID.randomUUID(),
            startedAt = startedAt,
            endedAt = startedAt.plusSeconds(5),
            recording = recording,
            timeZoneIdentifier = "Europe/London",
        )
    }

    /**
     * The title stays "4 x 500m" whatever the repeat count, so an edit can change the blocks while
     * keeping the title.
     */
    private fun template(repeats: Int): WorkoutTemplate {
        val at = Instant.parse("2025-02-01T10:00:00Z")
        val block = Block(
            id = UUID.randomUUID(),
            repeatCount = repeats,
            entries = listOf(
                BlockEntry.Work(id = UUID.randomUUID(), target = null, duration = Duration.Distance(500)),
                BlockEntry.Rest(id = UUID.randomUUID(), duration = Duration.Time(90)),
            ),
        )
        return WorkoutTemplate(
            id = UUID.randomUUID(),
            title = "4 x 500m",
            blocks = listOf(block),
            createdAt = at,
            updatedAt = at,
            ergType = ErgType.Rower,
        )
    }
}
