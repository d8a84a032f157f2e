/*
 * Holds Compose state for one session's live events and the proposed live window, and sends admin
 * actions to the sync client. load fetches the events and hands them to show, which sets the list,
 * the publishing flag and loaded together. Without a client, every action returns at once.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.zenmerex.android.sync.LiveEventItem
import app.zenmerex.android.sync.LiveEvents
import app.zenmerex.android.sync.SyncClient
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

/**
 * State holder for the club admin Live group of a session: open/close the live
 * window and publish each event. Every change goes through [runner] and reloads the
 * event list afterwards.
 */
class ClubLiveAdmin(private val clubId: UUID,
	private val workoutId: UUID,
	private val client: SyncClient?,
	val runner: AdminRunner,
	val zone: ZoneId,
	now: Instant,
) {
	var events by mutableStateOf<List<LiveEventItem>>(emptyList())
	var publishing by mutableStateOf(false)
	/**
	 * Stays false until a fetch succeeds; a failed fetch is swallowed by runCatching and leaves
	 * all three values unchanged.
	 */
	var loaded by mutableStateOf(false)

	var opens by mutableStateOf(ClubLiveWindow.nextHour(now, zone))
	/**
	 * Defaults to two hours after the default opening, kept as a time of day in zone.
	 */
	var closes by mutableStateOf(ClubLiveWindow.timeOfDay(ClubLiveWindow.nextHour(now, zone).plus(Duration.ofHours(2)), zone))

	internal fun show(got: LiveEvents) {
		events = got.events
		publishing = got.publishing
		loaded = true
	}

	suspend fun load() {
		val api = client ?: return
		runCatching { api.fetchLiveEvents(workoutId) }.getOrNull()?.let { show(it) }
	}

	fun create() {
		val api = client ?: return
		val start = opens
		// closes holds only a time of day, so it is combined with start to give the end instant.
		val end = ClubLiveWindow.end(start, closes, zone)
		runner.run({ api.createLiveEvent(workoutId, start, end) }) { load() }
	}

	fun end(e: LiveEventItem) {
		val api = client ?: return
		runner.run({ api.endLiveEvent(e.id) }) { load() }
	}

	fun publish(e: LiveEventItem, on: Boolean) {
		val api = client ?: return
		runner.run({ api.publishLiveEvent(e.id, on) }) { load() }
	}

	fun allowPublishing(on: Boolean) {
		// The flag changes locally before the client check, so the toggle moves even without a
		// client; a later successful reload overwrites it.
		publishing = on
		val api = client ?: return
		runner.run({ api.setLivePublishing(clubId, on) }) { load() }
	}
}
