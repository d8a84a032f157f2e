package app.zenmerex.android.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.os.SystemClock
import android.speech.tts.TextToSpeech

import app.zenmerex.android.ble.PM5Log

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

import kotlin.collections.ArrayDeque
import kotlin.io.deleteRecursively
import kotlin.math.max

/**
 * Pre-renders cue lines to WAV through the device TextToSpeech engine, loads
 * them into a SoundPool, and plays them back from there.
 *
 * Any line not rendered/loaded by the time it is needed falls back to the live
 * speak path. Rendering happens one line at a time: each finished render
 * starts the next one.
 */
class ClipCache(context: Context, attributes: AudioAttributes) {

    private val dir = File(context.cacheDir, "cue-clips").apply {
        // Clear clips left from earlier runs.
        deleteRecursively()
        mkdirs()
    }
    private val pool = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build()

    private val render = ArrayDeque<Line>()
    private val retried = HashSet<String>()
    private var inFlight: Pair<String, Line>? = null
    private var nextFile = 0

    private val loaded = ConcurrentHashMap<String, Pair<Int, Double>>()     // key -> (soundId, seconds)
    private val order = ArrayDeque<String>()                                 // eviction order, oldest first
    private val loading = ConcurrentHashMap<Int, Pair<String, Double>>()     // soundId -> pending load
    private var playing: Int? = null
    private var playingUntil = 0L

    /** Dedupes and queues a line for pre-rendering. */
    fun want(text: String, rate: Double) {
        val line = Line(text, rate)
        if (loaded.containsKey(line.key) || line in render || inFlight?.second == line) return
        render.addLast(line)
    }

    /** Starts (or continues) offline rendering. */
    fun renderQueued(engine: TextToSpeech) {
        // Remembered so rendered() can kick the next line.
        this.engine = engine
        if (inFlight != null) return
        val line = render.removeFirstOrNull() ?: return
        val id = "clip-${nextFile}"
        val file = File(dir, "line-${nextFile++}.wav")
        inFlight = id to line
        engine.setSpeechRate(line.rate.toFloat())
        val status = runCatching { engine.synthesizeToFile(line.text, Bundle(), file, id) }
            .getOrDefault(TextToSpeech.ERROR)
        if (status != TextToSpeech.SUCCESS) {
            inFlight = null
            // This line will be spoken live instead.
            PM5Log.add("[IntervalAudio] clip \"${line.text.take(40)}\" could not be rendered ($status) — spoken live")
            renderQueued(engine)
        }
    }

    // set from renderQueued for the recursive kick in rendered()
    private var engine: TextToSpeech? = null

    /** Render completion callback. Returns true if [id] was one of ours. */
    fun rendered(id: String, failed: Boolean = false): Boolean {
        // Only one render is in flight at a time, so a callback for any other id is not ours and
        // is ignored.
        val (expectId, line) = inFlight ?: return false
        if (id != expectId) return false
        inFlight = null
        // The id "clip-7" maps back to "line-7.wav"; this must stay in step with the naming in
        // renderQueued().
        val file = File(dir, "line-${id.removePrefix("clip-")}.wav")
        if (!failed && file.exists()) {
            // Falls back to 3 seconds when the header cannot be read.
            val seconds = wavSeconds(file) ?: 3.0
            // A clip counts for eviction as soon as its load starts, but it only becomes playable
            // when the load listener reports success.
            runCatching { pool.load(file.path, 1) }.onSuccess { soundId ->
                loading[soundId] = line.key to seconds
                remember(line.key)
            }
        } else if (retried.add(line.key)) {
            render.addLast(line)   // render failed — retry once
        }
        engine?.let { renderQueued(it) }
        return true
    }

    private fun remember(key: String) {
        order.remove(key)
        order.addLast(key)
        while (order.size > MAX_CLIPS) {
            val evict = order.removeFirst()
            loaded.remove(evict)?.let { pool.unload(it.first) }
        }
    }

    init {
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            val (key, seconds) = loading.remove(sampleId) ?: return@setOnLoadCompleteListener
            // SoundPool reports status 0 for a successful load.
            if (status == 0) loaded[key] = sampleId to seconds
        }
    }

    fun has(text: String, rate: Double) = loaded.containsKey(Line(text, rate).key)

    /** Milliseconds left of the playing pre-rendered clip, or 0 when none is playing. */
    fun remainingMillis(): Long =
        if (playing != null) max(0L, playingUntil - SystemClock.elapsedRealtime()) else 0L

    /** Plays a pre-rendered line. Returns its duration, or null when it is not loaded or could not start. */
    fun play(text: String, rate: Double): Double? {
        val (soundId, seconds) = loaded[Line(text, rate).key] ?: return null
        // Stops the current clip first, so only one pre-rendered clip plays at a time.
        stopAll()
        val stream = pool.play(soundId, 1f, 1f, 1, 0, 1f)
        // SoundPool.play() returns 0 when the stream could not start.
        if (stream == 0) return null
        playing = stream
        // This is an estimate from the header length, not a playback callback.
        playingUntil = SystemClock.elapsedRealtime() + (seconds * 1000).toLong()
        return seconds
    }

    fun stopAll() {
        playing?.let(pool::stop)
        playing = null
    }

    companion object {
        /** Most clips kept loaded before the oldest is unloaded. */
        const val MAX_CLIPS = 40

        /**
         * PCM seconds from the WAV header's byte-rate field (offset 28),
         * assuming a 44-byte header.
         */
        fun wavSeconds(file: File): Double? = runCatching {
            FileInputStream(file).use { input ->
                val header = ByteArray(44)
                if (input.read(header) < 44) return null
                // For example, 16-bit mono at 44100 Hz gives 88200 bytes/s, so a 176444-byte file
                // lasts (176444 − 44) / 88200 = 2.0 s.
                val byteRate = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(28)
                if (byteRate <= 0) return null
                ((file.length() - 44).toDouble() / byteRate)
            }
        }.getOrNull()
    }

    private data class Line(val text: String, val rate: Double) {
        /**
         * The rate is part of the key, so the same text at two rates gives two clips.
         */
        val key get() = "$rate|$text"
    }
}
