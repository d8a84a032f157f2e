package app.zenmerex.android.sync

import app.zenmerex.android.domain.DomainJson
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.LiveTick
import app.zenmerex.android.domain.PowerProfileWindow
import app.zenmerex.android.domain.WorkoutTemplate
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer

/**
 * The app's client of the sync API: JSON over HTTP (java.net.HttpURLConnection) against the
 * backend of [context], every path under `/v1`.
 *
 * Every request carries the client-version header and, when there is one, the bearer token read
 * from [context] at that moment. The advisory and minimum-build response headers go to [updates];
 * a 426 raises the required-update gate there and is thrown as [SyncError.UpgradeRequired]. Other
 * failures are thrown as [SyncError]: NotConfigured (no backend URL), NotSignedIn (no token),
 * Transport (no connection), Http (any other non-2xx status, with its body), Encoding, Decoding.
 */
class SyncClient(
    private val context: SyncContext,
    private val updates: UpdateStatusSink = UpdateStatusSink.ignored,
) {
    private val json = DomainJson.json

    // ── Account ───────────────────────────────────────────────────────────

    /** Mails a sign-in code (and a sign-in link back into the app) to [email]. */
    suspend fun requestSignInCode(email: String): SignInRequested =
        send("POST", "/v1/auth/code", encode(EmailBody(email, context.authCallbackScheme)), signedIn = false)

    /** Trades a mailed code for a token. */
    internal suspend fun verifySignInCode(email: String, code: String): SignedIn =
        send("POST", "/v1/auth/verify", encode(VerifyBody(email, code)), signedIn = false)

    /** The signed-in account; [token] vets another token for this one call instead of the stored one. */
    suspend fun fetchMe(token: String? = null): MeProfile = send("GET", "/v1/me", token = token)

    suspend fun setDisplayName(name: String): MeProfile = patchMe(MePatch(displayName = name))

    suspend fun setLeaderboardOptOut(optOut: Boolean): MeProfile = patchMe(MePatch(leaderboardOptOut = optOut))

    suspend fun setMetricDisplay(raw: String): MeProfile = patchMe(MePatch(metricDisplay = raw))

    /** Benchmarks by erg raw value, in seconds; 0 removes one. */
    suspend fun setBenchmarks(byErg: Map<String, Int>): MeProfile = patchMe(MePatch(pb5kByErg = byErg))

    private suspend fun patchMe(patch: MePatch): MeProfile = send("PUT", "/v1/me", encode(patch))

    /** Records heart-rate consent; returns whether the account now holds consent. */
    suspend fun recordHRConsent(): Boolean = send<MeProfile>("POST", "/v1/me/hr-consent").hasHRConsent

    /** Withdraws heart-rate consent; returns whether the account still holds consent. */
    suspend fun withdrawHRConsent(): Boolean = send<MeProfile>("DELETE", "/v1/me/hr-consent").hasHRConsent

    /** Deletes the account; [confirmEmail] must be the account's email. */
    suspend fun deleteAccount(confirmEmail: String) {
        call("POST", "/v1/account/delete", encode(DeleteAccountBody(confirmEmail)))
    }

    // ── Logbook ───────────────────────────────────────────────────────────

    suspend fun logbookConnectURL(): String = send<ConnectUrlResponse>("GET", "/v1/logbook/connect-url").url

    suspend fun disconnectLogbook(): LogbookState = send("POST", "/v1/logbook/disconnect")

    /** The account's Logbook results, grouped by workout name; a 409 means no Logbook is connected. */
    suspend fun fetchLogbookBrowse(): LogbookBrowse = send("GET", "/v1/logbook/browse")

    /** Brings a Logbook group (and the groups merged with it) into a workout, made from [body] when it has no id yet. */
    suspend fun importLogbookGroup(body: LogbookImportBody): LogbookImportResult =
        send("POST", "/v1/logbook/import", encode(body))

    suspend fun fetchConnectionGuide(): ConnectionGuideWire = send("GET", "/v1/connection-guide")

    suspend fun answerConnectionGuide(patch: ConnectionGuidePatch): ConnectionGuideWire =
        send("PUT", "/v1/connection-guide", patch.toJson().toByteArray())

    suspend fun sendTestSession(): ConnectionGuideWire = send("POST", "/v1/connection-guide/test-session")

    suspend fun removeTestSession(): ConnectionGuideWire = send("DELETE", "/v1/connection-guide/test-session")

    // ── Sessions ──────────────────────────────────────────────────────────

    /** Uploads a finished session; idempotent by id. A 410 means the session was deleted on the server. */
    suspend fun uploadSession(upload: SessionUpload): SessionUploadResponse =
        send("POST", "/v1/sessions", encode(upload))

    suspend fun fetchSessions(): List<RemoteSessionSummary> = send("GET", "/v1/sessions")

    internal suspend fun fetchSessionDetail(id: UUID): RemoteSessionDetail = send("GET", "/v1/sessions/$id")

    /** Which of [ids] the server holds for this account (mine) and for another one (foreign). */
    suspend fun reconcileSessions(ids: List<UUID>): SessionReconcile =
        send("POST", "/v1/sessions/reconcile", encode(ReconcileBody(ids.map { it.toString() })))

    // ── Templates and sharing ─────────────────────────────────────────────

    suspend fun fetchTemplates(): List<TemplateDownload> = send("GET", "/v1/templates")

    /**
     * Creates or updates a template. A 412 carries the server's newer copy ([staleTemplate]); a
     * 409 that would start version history is thrown as [SyncError.WouldVersionHistory] unless
     * [choice] decides it.
     */
    suspend fun pushTemplate(upload: TemplateUpload, choice: VersionChoice? = null): TemplateDownload {
        val query = choice?.let { "?choice=${it.wire}" }.orEmpty()
        return try {
            send("PUT", "/v1/templates/${upload.id}$query", encode(upload))
        } catch (error: SyncError.Http) {
            throw versionCostOf(error) ?: error
        }
    }

    /** What saving [upload] would cost in version history, or null when it costs nothing. */
    suspend fun templateVersionCost(upload: TemplateUpload): VersionCost? {
        val text = call("POST", "/v1/templates/${upload.id}/version-cost", encode(upload))
        return if (text.isBlank()) null else decode<VersionCost>(text)
    }

    suspend fun deleteTemplate(id: UUID) {
        call("DELETE", "/v1/templates/$id")
    }

    /** Publishes a template under a share code. */
    suspend fun publishWorkout(templateId: UUID): PublishResult = send("POST", "/v1/templates/$templateId/publish")

    suspend fun fetchSharedWorkout(code: String): SharedWorkout = send("GET", "/v1/shared/${segment(code)}")

    /** Copies the workout shared under [code] into this account's workouts; the copy as saved. */
    suspend fun addSharedWorkout(code: String): TemplateDownload = send("POST", "/v1/shared/${segment(code)}/add")

    /** This account's attempts at one of its own workouts, newest first. */
    suspend fun fetchWorkoutHistory(templateId: UUID): WorkoutHistory = send("GET", "/v1/templates/$templateId/history")

    private fun versionCostOf(error: SyncError.Http): SyncError.WouldVersionHistory? {
        if (error.status != 409) return null
        val raw = error.body ?: return null
        return runCatching { json.decodeFromString(VersionCostEnvelope.serializer(), raw) }
            .getOrNull()?.let { SyncError.WouldVersionHistory(it.detail) }
    }

    // ── History import ────────────────────────────────────────────────────

    suspend fun previewImportHistory(title: String, erg: ErgType, entries: List<ErgZoneImport.Result>): HistoryPreview =
        send("POST", "/v1/history/preview", encode(HistoryPreviewBody(title, erg, entries.map(ImportHistoryEntry::of))))

    suspend fun importHistory(templateId: UUID, entries: List<ErgZoneImport.Result>, logbookIds: List<Int>): ImportHistoryReport =
        send(
            "POST",
            "/v1/templates/$templateId/history",
            encode(ImportHistoryBody(entries.map(ImportHistoryEntry::of), logbookIds)),
        )

    /** Sends ErgZone screenshots (as base64 in `{"images": [...]}`) to be read into a program. */
    suspend fun importErgZone(images: List<ByteArray>): ErgZoneImport =
        send("POST", "/v1/import/ergzone", encode(mapOf("images" to images.map { java.util.Base64.getEncoder().encodeToString(it) })))

    // ── Comparison ────────────────────────────────────────────────────────

    suspend fun fetchShapes(): List<PieceShape> = ComparisonJson.shapes(call("GET", "/v1/shapes"))

    suspend fun fetchShape(key: String): ShapeDetail = ComparisonJson.shape(call("GET", "/v1/shapes/${segment(key)}"))

    /** Two pieces side by side; a 422 (with a detail) means they can't be compared. */
    suspend fun fetchHeadToHead(a: String, b: String): PieceHeadToHead =
        ComparisonJson.headToHead(call("GET", "/v1/head-to-head?a=${segment(a)}&b=${segment(b)}"))

    /** The personal-records board: each record of the ergs rowed, with its best effort. */
    suspend fun fetchRecords(): List<RecordBoardRow> = send("GET", "/v1/records")

    /** One record with every session's best effort at it, best first. */
    suspend fun fetchRecord(key: String): RecordDetail = send("GET", "/v1/records/${segment(key)}")

    /** The best power for each duration rowed on [erg] within [window]. */
    suspend fun fetchPowerProfile(erg: ErgType, window: PowerProfileWindow): PowerProfile =
        send("GET", "/v1/power-profile?erg=${segment(erg.raw)}&window=${segment(window.raw)}")

    /** The durations at which session [id] set a new best power. */
    suspend fun fetchSessionBests(id: UUID): SessionBests = send("GET", "/v1/sessions/$id/bests")

    /** The pieces of session [id], each with its shape. */
    suspend fun fetchSessionPieces(id: UUID): List<Piece> = ComparisonJson.pieces(call("GET", "/v1/sessions/$id/pieces"))

    // ── Misc ──────────────────────────────────────────────────────────────

    suspend fun uploadDiagnostics(installId: String, reason: String, lines: List<String>) {
        call("POST", "/v1/diagnostics", encode(DiagnosticsUpload(installId, context.clientVersionHeader, reason, lines)))
    }

    /** A link to a page of the site: signed when there is a sign-in, the plain page without one. */
    suspend fun webLink(path: String): String = send<WebLinkOut>("POST", "/v1/web-link", encode(WebLinkBody(path)), signedIn = false).url

    // ── Live events ───────────────────────────────────────────────────────

    suspend fun fetchLiveEvents(workoutId: UUID): LiveEvents = send("GET", "/v1/club-workouts/$workoutId/live")

    suspend fun createLiveEvent(workoutId: UUID, opensAt: Instant, closesAt: Instant): LiveEventItem =
        send("POST", "/v1/club-workouts/$workoutId/live", encode(LiveEventBody(opensAt, closesAt)))

    suspend fun endLiveEvent(eventId: UUID) {
        call("POST", "/v1/live/$eventId/end")
    }

    suspend fun publishLiveEvent(eventId: UUID, publish: Boolean) {
        call("PUT", "/v1/live/$eventId/publish", encode(LivePublishBody(publish)))
    }

    suspend fun setLivePublishing(clubId: UUID, allowed: Boolean) {
        call("PUT", "/v1/clubs/$clubId/live-publishing", encode(LivePublishingBody(allowed)))
    }

    /** The event open now for this workout; empty fields when there is none. */
    suspend fun fetchLiveOpen(workoutId: UUID): LiveOpen = send("GET", "/v1/club-workouts/$workoutId/live/open")

    /** One progress tick; a 404 or 410 means the event is gone. */
    suspend fun postLiveTick(eventId: UUID, tick: LiveTick) {
        call("POST", "/v1/live/$eventId/ticks", encode(tick))
    }

    // ── Clubs ─────────────────────────────────────────────────────────────

    suspend fun fetchMyClubs(): List<ClubSummary> = send("GET", "/v1/clubs")

    suspend fun fetchPendingAsks(): List<PendingAsk> = send("GET", "/v1/clubs/asks")

    suspend fun joinClub(code: String): JoinClubResult = send("POST", "/v1/clubs/join", encode(JoinClubBody(code)))

    /** What a club code (`/c/<code>`) names: the club and my membership in it; 404 for an unknown code. */
    suspend fun fetchClubCodeLink(code: String): ClubCodeLink = send("GET", "/v1/club-codes/${segment(code)}")

    /** What an invite token (`/join/<token>`) names: its state, club and inviter. */
    suspend fun fetchClubInviteLink(token: String): ClubInviteLink = send("GET", "/v1/invites/${segment(token)}")

    suspend fun askToJoinClub(clubId: UUID, message: String? = null): AskResult =
        send("POST", "/v1/clubs/$clubId/ask", encode(AskBody(message)))

    suspend fun redeemClubInvite(token: String): InviteRedeemed = send("POST", "/v1/invites/${segment(token)}/redeem")

    suspend fun leaveClub(clubId: UUID) {
        call("POST", "/v1/clubs/$clubId/leave")
    }

    suspend fun fetchClubDetail(clubId: UUID): ClubDetail = send("GET", "/v1/clubs/$clubId")

    suspend fun fetchClubActivity(clubId: UUID, limit: Int? = null): ClubActivity =
        send("GET", "/v1/clubs/$clubId/activity" + limit?.let { "?limit=$it" }.orEmpty())

    suspend fun fetchClubPulse(clubId: UUID): ClubPulse = send("GET", "/v1/clubs/$clubId/pulse")

    /** One page of the club's change history; pages count from 1. */
    suspend fun fetchClubHistory(clubId: UUID, page: Int): ClubHistoryPage =
        send("GET", "/v1/clubs/$clubId/history?page=$page")

    // ── Club admin ────────────────────────────────────────────────────────

    suspend fun renameClub(clubId: UUID, name: String) {
        call("PUT", "/v1/clubs/$clubId/name", encode(RenameBody(name)))
    }

    /** Sets the club's time zone; returns the zone the server saved. */
    suspend fun setClubTimeZone(clubId: UUID, tzName: String): String =
        send<TimeZoneBody>("PUT", "/v1/clubs/$clubId/time-zone", encode(TimeZoneBody(tzName))).timeZone

    suspend fun setClubErg(clubId: UUID, erg: ErgType?): ClubErgResult =
        send("PUT", "/v1/clubs/$clubId/erg", ClubAdminBodies.erg(erg).toByteArray())

    /** Sets the club's brand colour (a hex such as `#0B4DA2`); null clears it. */
    suspend fun setClubColour(clubId: UUID, hex: String?) {
        call("PUT", "/v1/clubs/$clubId/colour", ClubAdminBodies.colour(hex).toByteArray())
    }

    suspend fun setClubJoinPolicy(clubId: UUID, autoApprove: Boolean): JoinPolicyOut =
        send("PUT", "/v1/clubs/$clubId/join-policy", encode(JoinPolicyBody(autoApprove)))

    /** A fresh join code; the old one stops working. */
    suspend fun regenerateClubCode(clubId: UUID): String = send<CodeResponse>("POST", "/v1/clubs/$clubId/code").code

    suspend fun deleteClub(clubId: UUID) {
        call("DELETE", "/v1/clubs/$clubId")
    }

    /** Replaces the club's picture with [bytes] (JPEG). */
    suspend fun uploadClubImage(clubId: UUID, bytes: ByteArray) {
        call("PUT", "/v1/clubs/$clubId/image", bytes, contentType = "image/jpeg")
    }

    suspend fun removeClubImage(clubId: UUID) {
        call("DELETE", "/v1/clubs/$clubId/image")
    }

    suspend fun promoteClubMember(clubId: UUID, userId: UUID) {
        call("POST", "/v1/clubs/$clubId/members/$userId/promote")
    }

    suspend fun demoteClubMember(clubId: UUID, userId: UUID) {
        call("POST", "/v1/clubs/$clubId/members/$userId/demote")
    }

    suspend fun removeClubMember(clubId: UUID, userId: UUID) {
        call("DELETE", "/v1/clubs/$clubId/members/$userId")
    }

    suspend fun fetchClubRequests(clubId: UUID): List<JoinRequest> = send("GET", "/v1/clubs/$clubId/requests")

    suspend fun approveClubRequest(clubId: UUID, requestId: UUID) {
        call("POST", "/v1/clubs/$clubId/requests/$requestId/approve")
    }

    suspend fun declineClubRequest(clubId: UUID, requestId: UUID) {
        call("POST", "/v1/clubs/$clubId/requests/$requestId/decline")
    }

    suspend fun fetchClubInvites(clubId: UUID): List<ClubInviteRow> = send("GET", "/v1/clubs/$clubId/invites")

    suspend fun createClubInvite(clubId: UUID): ClubInvite = send("POST", "/v1/clubs/$clubId/invites")

    suspend fun revokeClubInvite(clubId: UUID, id: UUID) {
        call("DELETE", "/v1/clubs/$clubId/invites/$id")
    }

    /** The public link of an invite, or null while no backend is set. */
    fun inviteUrl(token: String): String? =
        context.backendUrl.trim().trimEnd('/').takeIf { it.isNotEmpty() }?.let { "$it/join/${segment(token)}" }

    // ── Club workouts ─────────────────────────────────────────────────────

    suspend fun fetchClubWorkouts(clubId: UUID, includeHidden: Boolean = false): List<ClubWorkoutItem> =
        send("GET", "/v1/clubs/$clubId/workouts" + if (includeHidden) "?include_hidden=true" else "")

    suspend fun createClubWorkout(clubId: UUID, draft: WorkoutTemplate): ClubWorkoutItem =
        send("POST", "/v1/clubs/$clubId/workouts", encode(CreateClubWorkoutBody.of(draft)))

    /** Edits a club workout; `needs_decision` asks for a [mode] when results would be lost. */
    suspend fun editClubWorkout(clubId: UUID, workoutId: UUID, draft: WorkoutTemplate, mode: ClubWorkoutEditMode?): ClubWorkoutEdit =
        send(
            "PUT",
            "/v1/clubs/$clubId/workouts/$workoutId",
            encode(
                EditClubWorkoutBody(
                    title = draft.title,
                    blocks = draft.blocks,
                    restMode = draft.restMode,
                    ergType = draft.ergType,
                    mode = mode?.raw,
                    description = descriptionOnTheWire(draft.description),
                ),
            ),
        )

    suspend fun deleteClubWorkout(clubId: UUID, workoutId: UUID) {
        call("DELETE", "/v1/clubs/$clubId/workouts/$workoutId")
    }

    suspend fun restoreClubWorkout(clubId: UUID, workoutId: UUID): ClubWorkoutItem =
        send("POST", "/v1/clubs/$clubId/workouts/$workoutId/restore")

    suspend fun setClubWorkoutOnItsOwn(clubId: UUID, workoutId: UUID, on: Boolean): ClubWorkoutItem =
        send("PUT", "/v1/clubs/$clubId/workouts/$workoutId/on-its-own", encode(OnItsOwnBody(on)))

    /** Shares one of the rower's own templates into the club as a club workout. */
    suspend fun shareWorkoutToClub(clubId: UUID, templateId: UUID): ClubWorkoutItem =
        send("POST", "/v1/clubs/$clubId/workouts/share", encode(ShareWorkoutBody(templateId)))

    /** The club workout's board; a 404 means it has none to show. */
    suspend fun fetchClubLeaderboard(clubId: UUID, workoutId: UUID): List<LeaderEntry> =
        send("GET", "/v1/clubs/$clubId/workouts/$workoutId/leaderboard")

    suspend fun fetchClubWorkoutResults(clubId: UUID, workoutId: UUID, picked: String?): ClubWorkoutResults =
        send("GET", "/v1/clubs/$clubId/workouts/$workoutId/results" + picked?.let { "?picked=${segment(it)}" }.orEmpty())

    suspend fun fetchClubWorkoutHistory(clubId: UUID, workoutId: UUID): WorkoutHistory =
        send("GET", "/v1/clubs/$clubId/workouts/$workoutId/history")

    suspend fun clubWorkoutLink(workoutId: UUID): ClubWorkoutLink = send("GET", "/v1/club-workouts/$workoutId/link")

    suspend fun fetchOpenWorkouts(): List<OpenWorkout> = send("GET", "/v1/catalogue/open")

    suspend fun fetchOfficialWorkouts(): List<ClubWorkoutItem> = send("GET", "/v1/catalogue/official")

    // ── Series ────────────────────────────────────────────────────────────

    suspend fun fetchClubSeries(clubId: UUID, includeArchived: Boolean = false): List<SeriesSummary> =
        send("GET", "/v1/clubs/$clubId/series" + if (includeArchived) "?include_archived=true" else "")

    suspend fun createSeries(clubId: UUID, name: String, schedule: SeriesSchedule): SeriesSummary =
        send("POST", "/v1/clubs/$clubId/series", ClubAdminBodies.schedule(schedule, name = name).toByteArray())

    suspend fun updateSeriesDetails(clubId: UUID, seriesId: UUID, name: String, description: String): SeriesSummary =
        send("PUT", "/v1/clubs/$clubId/series/$seriesId", ClubAdminBodies.seriesDetails(name, description).toByteArray())

    /** What a schedule change would move, and whether it is allowed. */
    suspend fun previewSchedule(clubId: UUID, seriesId: UUID, change: SeriesSchedule): SchedulePreview =
        send("POST", "/v1/clubs/$clubId/series/$seriesId/schedule/preview", ClubAdminBodies.schedule(change).toByteArray())

    /** Saves a schedule change; a 409 names the results it would drop ([droppedNames]) unless [confirm]ed. */
    suspend fun setSchedule(clubId: UUID, seriesId: UUID, change: SeriesSchedule, confirm: Boolean) {
        call("PUT", "/v1/clubs/$clubId/series/$seriesId/schedule", ClubAdminBodies.schedule(change, confirm = confirm).toByteArray())
    }

    suspend fun setSeriesArchived(clubId: UUID, seriesId: UUID, archived: Boolean): SeriesSummary =
        send("PUT", "/v1/clubs/$clubId/series/$seriesId/archived", ClubAdminBodies.archived(archived).toByteArray())

    suspend fun deleteSeries(clubId: UUID, seriesId: UUID) {
        call("DELETE", "/v1/clubs/$clubId/series/$seriesId")
    }

    suspend fun fetchSeriesBoard(clubId: UUID, seriesId: UUID): SeriesBoard =
        send("GET", "/v1/clubs/$clubId/series/$seriesId/board")

    /** Adds a workout to a series or changes its placement; a 409 asks to [confirm] dropped results. */
    suspend fun placeWorkout(
        clubId: UUID,
        seriesId: UUID,
        workoutId: UUID,
        change: PlacementChange,
        confirm: Boolean = false,
        keepOnItsOwn: Boolean = false,
    ) {
        call(
            "PUT",
            "/v1/clubs/$clubId/series/$seriesId/workouts/$workoutId",
            ClubAdminBodies.placement(change, confirm = confirm, keepOnItsOwn = keepOnItsOwn).toByteArray(),
        )
    }

    suspend fun unplaceWorkout(clubId: UUID, seriesId: UUID, workoutId: UUID) {
        call("DELETE", "/v1/clubs/$clubId/series/$seriesId/workouts/$workoutId")
    }

    // ── Transport ─────────────────────────────────────────────────────────

    /** Sends one request and decodes its answer as [T]. */
    private suspend inline fun <reified T> send(
        method: String,
        path: String,
        body: ByteArray? = null,
        token: String? = null,
        signedIn: Boolean = true,
    ): T = decode(call(method, path, body, token = token, signedIn = signedIn))

    private inline fun <reified T> encode(value: T): ByteArray =
        try {
            json.encodeToString(serializer<T>(), value).toByteArray()
        } catch (error: Exception) {
            throw SyncError.Encoding(error)
        }

    private inline fun <reified T> decode(text: String): T =
        try {
            json.decodeFromString(serializer<T>(), text)
        } catch (error: Exception) {
            throw SyncError.Decoding(error)
        }

    /**
     * Sends one request and returns the answer's body text. [token] replaces the stored token for
     * this call; [signedIn] requires a token.
     */
    private suspend fun call(
        method: String,
        path: String,
        body: ByteArray? = null,
        contentType: String = JSON,
        token: String? = null,
        signedIn: Boolean = true,
    ): String = withContext(Dispatchers.IO) {
        val base = context.backendUrl.trim().trimEnd('/')
        if (base.isEmpty()) throw SyncError.NotConfigured
        val bearer = token ?: context.token
        if (signedIn && bearer.isNullOrEmpty()) throw SyncError.NotSignedIn
        try {
            val connection = URL(base + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.setRequestProperty(ClientVersion.HEADER, context.clientVersionHeader)
                connection.setRequestProperty("Accept", JSON)
                if (!bearer.isNullOrEmpty()) connection.setRequestProperty("Authorization", "Bearer $bearer")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", contentType)
                    connection.outputStream.use { it.write(body) }
                }
                val status = connection.responseCode
                observeUpdateHeaders(connection)
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                if (status == 426) throw upgradeRequired(text)
                if (status !in 200..299) throw SyncError.Http(status, text.ifEmpty { null })
                text
            } finally {
                connection.disconnect()
            }
        } catch (error: IOException) {
            throw SyncError.Transport(error)
        }
    }

    /** `X-ZenmeRex-Update: recommended` raises the advisory, any other value clears it; a minimum build above ours requires an update. */
    private fun observeUpdateHeaders(connection: HttpURLConnection) {
        connection.getHeaderField(ClientVersion.UPDATE_HEADER)?.let {
            updates.observe(it.trim().equals(RECOMMENDED, ignoreCase = true))
        }
        val minimum = connection.getHeaderField(ClientVersion.MIN_HEADER)?.trim()?.toIntOrNull()
        if (minimum != null && ClientVersion.build < minimum) updates.requireUpdate(UPDATE_REQUIRED, null)
    }

    private fun upgradeRequired(text: String): SyncError.UpgradeRequired {
        val answer = runCatching { json.decodeFromString(UpgradeRequiredBody.serializer(), text) }.getOrNull()
        val detail = answer?.detail?.takeIf { it.isNotBlank() } ?: UPDATE_REQUIRED
        updates.requireUpdate(detail, answer?.storeUrl)
        return SyncError.UpgradeRequired(detail, answer?.storeUrl)
    }

    /** One path segment or query value, percent-encoded. */
    private fun segment(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private companion object {
        const val JSON = "application/json"
        const val RECOMMENDED = "recommended"
        const val UPDATE_REQUIRED = "This version of the app is no longer supported. Update it to keep syncing."
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 30_000
    }
}
