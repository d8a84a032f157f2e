package app.zenmerex.android.persistence

import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.domain.DomainJson
import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.Recording
import app.zenmerex.android.domain.RecordingLap
import app.zenmerex.android.domain.RecordingReducer
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.UUIDSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * A write-ahead log for a session being recorded. Every emission the
 * recorder's reducer produces is appended as one JSON line to a journal
 * file; if the app dies mid-session the file on disk still holds
 * everything up to the last flushed line, and [recover] rebuilds the session
 * from those lines.
 *
 * Lines are buffered and flushed every [FLUSH_EVERY] lines or once
 * [FLUSH_AFTER_SECONDS] have passed since the last flush, whichever happens
 * first; run events are flushed at once.
 *
 * [begin] sets aside a leftover journal of a different session under its
 * `.unsaved-<session id>.jsonl` name instead of overwriting it, so
 * [consumeAll] can still hand it over later.
 */
class SessionJournal(private val file: File) {
    @Serializable
    data class Header(
        @Serializable(with = UUIDSerializer::class) val id: UUID,
        @Serializable(with = InstantSerializer::class) val startedAt: Instant,
        val timeZoneIdentifier: String? = null,
    )

    /**
     * An opened-but-not-yet-closed run, journalled so a crash mid-run
     * still knows which template was running.
     */
    @Serializable
    data class OpenRun(
        @Serializable(with = UUIDSerializer::class) val templateId: UUID,
        val title: String,
        @Serializable(with = InstantSerializer::class) val startedAt: Instant,
        val effortRatio: Double? = null,
    )

    /**
     * Each line written sets exactly one of these fields. The one-letter keys keep every journal
     * line short.
     */
    @Serializable
    private data class Line(
        @SerialName("h") val header: Header? = null,
        @SerialName("s") val row: RecordingReducer.Row? = null,
        @SerialName("l") val lap: RecordingLap? = null,
        @SerialName("x") val scalars: RecordingReducer.Scalars? = null,
        @SerialName("r") val run: PerformedRun? = null,
        @SerialName("o") val open: OpenRun? = null,
    )

    private var open = false
    private var currentId: UUID? = null
    private val buffer = StringBuilder()
    private var bufferedLines = 0
    private var lastFlushMillis: Long = System.currentTimeMillis()

    /**
     * Start a fresh journal — truncating the file, after setting any unsaved
     * leftover of another session aside.
     */
    fun begin(id: UUID, startedAt: Instant, timeZone: String?) {
        // Flushes any buffered lines of the previous session into the file first, so the leftover
        // check below reads that session in full.
        close()
        // A leftover that names a different session must not be overwritten.
        setAsideUnsavedJournal(id)
        // Failures to create the directory or truncate are ignored; the journal still opens and
        // later appends go to whatever the file holds.
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText("")
        }
        open = true
        currentId = id
        write(Line(header = Header(id, startedAt, timeZone)))
        flush()
    }

    fun append(emission: RecordingReducer.Emission) {
        when (emission) {
            is RecordingReducer.Emission.RowDone -> write(Line(row = emission.row))
            is RecordingReducer.Emission.LapDone -> write(Line(lap = emission.lap))
            is RecordingReducer.Emission.ScalarsNow -> write(Line(scalars = emission.scalars))
        }
        // Age is only checked when an emission arrives. With FLUSH_EVERY = 5 and
        // FLUSH_AFTER_SECONDS = 5, the fifth buffered line or the first one 5000 ms after the last
        // flush triggers a write.
        val age = System.currentTimeMillis() - lastFlushMillis
        if (bufferedLines >= FLUSH_EVERY || age >= FLUSH_AFTER_SECONDS * 1000L) flush()
    }

    fun noteRun(run: PerformedRun) {
        write(Line(run = run))
        // Run events are rare; flush promptly so a crash never loses them.
        flush()
    }

    /** Journal that a run has opened — flush promptly, like a closed run. */
    fun noteRunOpened(run: OpenRun) {
        write(Line(open = run))
        flush()
    }

    /** Flush and stop accepting lines; the file stays for [recover]. */
    fun close() {
        flush()
        open = false
    }

    /** Close and delete the journal file. */
    fun clear() {
        close()
        runCatching { file.delete() }
    }

    /**
     * Clear the journal iff it currently holds session [id] — the open
     * session while recording, otherwise the one its header line names.
     */
    fun clearIfHolds(id: UUID) {
        // While recording, the id held in memory is used, since lines still buffered may not have
        // reached the file yet.
        val holder = if (open) currentId else headerId(file)
        if (holder != id) return
        clear()
    }

    private fun setAsideUnsavedJournal(beginning: UUID) {
        val leftover = recover(file) ?: return // no leftover to set aside
        // A leftover of the same session is not set aside; the truncation below drops its lines.
        if (leftover.session.id == beginning) return // same session reopening
        val destination = asideFile(file, leftover.session.id)
        // Clear an earlier copy under the same name first (best effort), then
        // rename and check the result.
        runCatching { destination.delete() }
        val rename = runCatching { file.renameTo(destination) }
        if (rename.getOrNull() != true) {
            val why = rename.exceptionOrNull()?.toString() ?: "rename refused"
            PM5Log.add("[SessionJournal] could not set aside the unsaved journal for ${leftover.session.id}: $why")
        }
    }

    private fun write(line: Line) {
        // Lines written before begin or after close are dropped, including run events.
        if (!open) return
        // A line that fails to encode is dropped without a trace.
        val text = runCatching { DomainJson.json.encodeToString(Line.serializer(), line) }.getOrNull() ?: return
        buffer.append(text).append('\n')
        bufferedLines++
    }

    /**
     * The buffer is emptied before the append, so a failed append is not retried and those lines
     * never reach the file.
     */
    private fun flush() {
        if (buffer.isEmpty()) return
        val text = buffer.toString()
        buffer.setLength(0)
        bufferedLines = 0
        lastFlushMillis = System.currentTimeMillis()
        runCatching { file.appendText(text) }
    }

    data class Recovered(
        val session: Session,
        val runs: List<PerformedRun>,
    ) {
        val templateId: UUID? get() = runs.lastOrNull()?.templateId
        val templateTitle: String? get() = runs.lastOrNull()?.title
    }

    companion object {
        const val FLUSH_EVERY = 5
        const val FLUSH_AFTER_SECONDS = 5L

        /** The journal file in [directory] for the given storage suffix. */
        fun fileIn(directory: File, storageSuffix: String): File =
            File(directory, "session-journal$storageSuffix.jsonl")

        /**
         * Where an unsaved leftover is moved when a different session starts
         * recording over it — a sibling of [file], named after its session.
         */
        fun asideFile(file: File, session: UUID): File =
            File(file.parentFile, "${file.nameWithoutExtension}.unsaved-${session.toString().uppercase()}.jsonl")

        /** Every set-aside leftover beside [file], sorted by file name. */
        fun asideFiles(file: File): List<File> {
            val prefix = "${file.nameWithoutExtension}.unsaved-"
            // A missing or unreadable directory yields an empty list.
            return file.parentFile?.list()?.toList().orEmpty()
                .filter { it.startsWith(prefix) && it.endsWith(".jsonl") }.sorted()
                .map { File(file.parentFile, it) }
        }

        /**
         * Recover every journal beside [file] — the set-aside leftovers
         * first, then [file] itself — and hand each unsaved one to [save].
         * Journals that hold nothing recoverable are deleted (except [file]),
         * journals [alreadySaved] reports as saved are deleted, and journals
         * saved successfully are deleted and returned.
         */
        suspend fun consumeAll(
            file: File,
            alreadySaved: suspend (UUID) -> Boolean,
            save: suspend (Recovered) -> Unit,
        ): List<Recovered> {
            val handled = mutableListOf<Recovered>()
            // Set-aside leftovers come first, in file-name order. The journal file itself is never
            // deleted when it holds nothing recoverable.
            for (candidate in asideFiles(file) + file) {
                val recovered = recover(candidate)
                if (recovered == null) {
                    if (candidate != file) runCatching { candidate.delete() }
                    continue
                }
                val id = recovered.session.id
                // If the check throws, the journal is treated as unsaved and a save is attempted.
                val saved = runCatching { alreadySaved(id) }.getOrDefault(false)
                if (saved) { // the save finished even if its cleanup didn't
                    runCatching { candidate.delete() }
                    continue
                }
                // After a failed save the file stays on disk, so the next consumeAll tries it
                // again.
                val outcome = runCatching { save(recovered) }
                outcome.exceptionOrNull()?.let { PM5Log.add("[SessionJournal] recovery save failed for $id: $it") }
                if (outcome.isSuccess) {
                    runCatching { candidate.delete() }
                    handled.add(recovered)
                }
            }
            return handled
        }

        /** The session id a journal's header line names, or null when the
         * file is empty, unreadable, or doesn't hold a decodable header. */
        private fun headerId(file: File): UUID? {
            // An empty file makes readLine return null, which gives null here.
            val first = runCatching { file.bufferedReader().use { it.readLine() } }.getOrNull() ?: return null
            return runCatching { DomainJson.json.decodeFromString(Line.serializer(), first).header?.id }.getOrNull()
        }

        /**
         * Rebuild whatever the journal holds, or null when it holds no header
         * or no row or lap. Tolerates a torn final line (a death mid-write) by
         * skipping any line that fails to decode.
         */
        fun recover(file: File): Recovered? {
            val text = runCatching { file.readText() }.getOrNull() ?: return null
            var header: Header? = null
            val rows = mutableListOf<RecordingReducer.Row>()
            val laps = mutableListOf<RecordingLap>()
            var scalars = RecordingReducer.Scalars()
            val runs = mutableListOf<PerformedRun>()
            val openRuns = mutableListOf<OpenRun>()
            // The empty part after the final newline, and any torn or undecodable line, are
            // skipped.
            for (part in text.split('\n')) {
                if (part.isBlank()) continue
                val line = runCatching { DomainJson.json.decodeFromString(Line.serializer(), part) }.getOrNull()
                    ?: continue
                // If several headers appear, the last one wins; scalars likewise keep only the
                // last line.
                line.header?.let { header = it }
                line.row?.let { rows.add(it) }
                line.lap?.let { laps.add(it) }
                line.scalars?.let { scalars = it }
                line.run?.let { runs.add(it) }
                line.open?.let { openRuns.add(it) }
            }
            val head = header ?: return null
            // The recording's newest moment, in seconds from the start.
            val lastRowAt: Double? = rows.maxOfOrNull { it.t.toDouble() }
            val lastLapAt: Double? = laps.maxOfOrNull { it.splitAt }
            // A journal holding only a header, scalars or runs gives null: there is no moment to
            // end the session at.
            val lastAt = listOfNotNull(lastRowAt, lastLapAt).maxOrNull() ?: return null
            val recording: Recording = RecordingReducer.assemble(head.startedAt, rows, laps, scalars)
            // Close each run still open at the crash, ending at the last
            // heard moment (never before its own start).
            val endedAt = head.startedAt.plusMillis((1000 * lastAt).toLong())
            for (open in openRuns) {
                // An open run counts as closed when a finished run has the same template id and
                // the same start.
                val alreadyClosed = runs.any { it.templateId == open.templateId && it.startedAt == open.startedAt }
                if (!alreadyClosed) {
                    runs.add(
                        PerformedRun(
                            open.templateId, open.title, open.startedAt,
                            maxOf(endedAt, open.startedAt), 0.0, open.effortRatio,
                        ),
                    )
                }
            }
            // After sorting, the last run is the latest started, and Recovered reports its
            // template.
            runs.sortBy { it.startedAt }
            val session = Session(
                id = head.id,
                startedAt = head.startedAt,
                // No completion line: the last row or lap ended the session.
                endedAt = endedAt,
                recording = recording,
                timeZoneIdentifier = head.timeZoneIdentifier,
            )
            return Recovered(session, runs)
        }
    }
}
