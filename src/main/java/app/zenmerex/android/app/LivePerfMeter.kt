package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.domain.SessionEvent

/**
 * Counts what the erg SENDS vs what the phone DRAWS, over fixed windows, and writes one in-app log line per
 * window. Nothing is counted until [start] is called.
 *
 * For `gs` (GeneralStatus) the line also carries the max-gap: the largest gap between consecutive `gs` packets.
 *
 * Pure (injectable clock + sink) so it is unit-testable. The public entry points are synchronized, so samples
 * and draws may be reported from different threads.
 */
internal class LivePerfMeter(
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val windowMillis: Long = 10_000,
    private val log: (String) -> Unit = { PM5Log.add(it) },
) {
    // Until start() every arrived() and drawn() call is dropped, so nothing is counted before the
    // meter is started.
    private var running = false
    private var windowStart = 0L
    private val counts = LinkedHashMap<String, Int>()
    private val lastAt = LinkedHashMap<String, Long>()
    private val maxGap = LinkedHashMap<String, Long>()
    private var drawn = 0

    @Synchronized
    fun start() { reset(nowMillis()); lastAt.clear(); running = true }

    @Synchronized
    fun stop() { if (running) flush(nowMillis()); running = false }

    /** A sample arrived from the erg. */
    @Synchronized
    fun arrived(event: SessionEvent) {
        if (!running) return
        val key = when (event) {
            is SessionEvent.GeneralStatus -> "gs"
            is SessionEvent.AdditionalStatus1 -> "status1"
            is SessionEvent.AdditionalStrokeData -> "stroke"
            else -> event::class.simpleName ?: "other"
        }
        val now = nowMillis()
        counts[key] = (counts[key] ?: 0) + 1
        // No gap is recorded for the first packet of a key, because there is nothing to measure
        // from. reset() does not clear lastAt, so a window's first gap is measured from the
        // previous window's last packet.
        lastAt[key]?.let { maxGap[key] = maxOf(maxGap[key] ?: 0L, now - it) }
        lastAt[key] = now
        roll(now)
    }

    /** The App drew a frame. */
    @Synchronized
    fun drawn() {
        if (!running) return
        drawn++
        roll(nowMillis())
    }

    // A window only closes when a sample or draw comes in. A quiet window can therefore run longer
    // than windowMillis, and the line reports its real length.
    private fun roll(now: Long) { if (now - windowStart >= windowMillis) flush(now) }

    // The window resets even if writing the line throws, so a failing sink never stops counting or
    // reaches the caller's thread.
    private fun flush(now: Long) { runCatching { writeLine(now) }; reset(now) }

    private fun writeLine(now: Long) {
        // 12345 ms gives "12s". The 1-second floor makes a window shorter than a second, such as a
        // quick stop(), show "1s" instead of "0s".
        val seconds = maxOf(1.0, (now - windowStart) / 1000.0)
        val erg = counts.entries.joinToString(" · ") { (k, n) -> maxGap[k]?.let { if (k == "gs") "$k $n (max gap $it ms)" else "$k $n" } ?: "$k $n" }
        val ergText = erg.ifEmpty { "nothing from the erg" }
        log("[perf] ${seconds.toInt()}s · $ergText · drawn $drawn")
    }

    private fun reset(now: Long) { counts.clear(); maxGap.clear(); drawn = 0; windowStart = now }
}
