package app.zenmerex.android.domain

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Writes a finished [Session] out as a FIT activity file: a file id, the
 * session summary, one record per kept sample, work/rest laps from
 * [SessionSplits.extract] and the activity message, wrapped in the FIT header
 * and its CRCs.
 *
 * The session's `total_elapsed_time` comes from [movingMs] (elapsed clock,
 * else rowed split time, else start-to-end, else the last sample offset) and
 * its `total_timer_time` from [timerMs] (rowed + rest split time, else the
 * active seconds, else [movingMs]).
 *
 * A rest between two work splits becomes its own interleaved FIT lap tagged
 * `intensity=1`. Laps carry no `event`/`event_type` fields.
 *
 * Samples whose distance does not advance are dropped (see
 * [droppingUnrowedTime]).
 */
object FitEncoder {
    data class Sample(
        /** FIT timestamp: seconds since 1989-12-31 00:00:00 UTC. */
        val timestamp: Long,
        /** Cumulative distance, centimeters. */
        val distanceCm: Long,
        /** Speed, mm/sec. */
        val speedMmPerSec: Int,
        /** Power, watts. */
        val powerW: Int,
        /** Heart rate, bpm. */
        val heartRate: Int,
        /** Stroke rate ≈ "cadence", strokes/min. */
        val cadence: Int,
    )

    /** FIT epoch is 1989-12-31 00:00:00 UTC in Unix seconds. */
    const val FIT_EPOCH: Long = 631_065_600L

    /**
     * Encode [session] into a complete FIT file: header + messages + trailing
     * CRC.
     */
    fun encode(session: Session): ByteArray {
        val body = Bytes()
        body.append(definitionFileId())
        body.append(dataFileId(session))
        body.append(definitionSession())
        body.append(dataSession(session))
        body.append(definitionRecord())
        // The record definition must come before any record data. The samples are thinned first,
        // so only samples whose distance advances get written.
        for (sample in droppingUnrowedTime(samples(session))) {
            body.append(dataRecord(sample))
        }
        // Work-interval laps from the shared split model, without lap
        // event/event_type fields.
        val splits = SessionSplits.extract(session.recording)
        if (splits.isNotEmpty()) {
            // The lap definition is written only when there are splits, so a session without
            // splits carries no lap messages.
            body.append(definitionLap())
            var cursor = session.startedAt
            var lapIndex = 0
            for (split in splits) {
                // A split without its own start begins where the previous work or rest lap ended.
                // The first such split begins at the session start.
                val start = split.startedAt ?: cursor
                val end = plusSeconds(start, split.durationSeconds)
                body.append(
                    dataLap(
                        lapIndex, start, end, split.distanceMeters, split.watts, split.avgHR, split.strokeRate,
                        intensity = 0,
                    ),
                )
                // Work and rest laps share one counter. message_index is capped at 65535 when
                // written.
                lapIndex++
                cursor = end
                // Interleave the rest between this work round and the next as
                // its own FIT lap tagged intensity=1 (rest).
                val restSeconds = split.restSeconds
                // Only a positive rest adds a lap. With a null or zero rest, the next split's
                // fallback start is this split's work end.
                if (restSeconds != null && restSeconds > 0) {
                    val restEnd = plusSeconds(end, restSeconds)
                    body.append(
                        dataLap(
                            lapIndex, end, restEnd, split.restDistanceMeters, split.restWatts, split.restHR,
                            strokeRate = 0, intensity = 1,
                        ),
                    )
                    lapIndex++
                    cursor = restEnd
                }
            }
        }
        body.append(definitionActivity())
        body.append(dataActivity(session))
        return wrapWithHeaderAndCRC(body.toByteArray())
    }

    // ---- writer core -------------------------------------------------------

    private fun wrapWithHeaderAndCRC(payload: ByteArray): ByteArray {
        // The 14 header bytes include the 2-byte header CRC appended after ".FIT".
        val out = Bytes()
        out.u8(14) // header length
        out.u8(0x20) // protocol version 2.0
        out.u16(2110) // profile version
        // The data length counts only the payload. It excludes the 14-byte header and the trailing
        // 2-byte CRC.
        out.u32(payload.size.toLong()) // data length, little-endian
        out.append(byteArrayOf(46, 70, 73, 84)) // ".FIT"
        // This CRC covers only the 12 header bytes written so far, so it must be computed before
        // the payload is appended. The file CRC below then covers the whole header, including this
        // CRC, plus the payload.
        out.u16(crc16(out.toByteArray())) // CRC over the 12-byte header so far
        out.append(payload)
        out.u16(crc16(out.toByteArray())) // CRC over header + payload
        return out.toByteArray()
    }

    /** FIT CRC-16 — seed 0, fold low/high nibbles. */
    fun crc16(bytes: ByteArray): Int {
        var crc = 0
        for (b in bytes) {
            val byte = b.toInt() and 0xFF
            // Each byte is folded in as two nibbles, low nibble first, through the 16-entry table.
            // Masking with 0x0FFF after the shift keeps crc within 16 bits. An empty input returns
            // 0.
            var tmp = crcTable[crc and 0xF]
            crc = ((crc shr 4) and 0x0FFF) xor tmp xor crcTable[byte and 0xF]
            tmp = crcTable[crc and 0xF]
            crc = ((crc shr 4) and 0x0FFF) xor tmp xor crcTable[(byte shr 4) and 0xF]
        }
        return crc and 0xFFFF
    }

    private val crcTable = intArrayOf(
        0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401, // 0
        0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400, // 8
    )

    // ---- message writers ---------------------------------------------------

    private class FieldDef(val fieldNum: Int, val size: Int, val baseType: Int)

    private fun defMessage(localType: Int, globalMsgNum: Int, fields: List<FieldDef>): ByteArray {
        val out = Bytes()
        // Local types are limited to 4 bits. Data messages start with the bare local type byte, so
        // each data writer's first byte and field order must match its definition exactly.
        out.u8((localType and 0xF) or LOCAL_DEF_FLAG) // record header
        out.u8(0) // reserved
        out.u8(0) // architecture (little-endian)
        out.u16(globalMsgNum) // global message number
        out.u8(fields.size) // field count
        for (field in fields) {
            out.u8(field.fieldNum)
            out.u8(field.size)
            out.u8(field.baseType)
        }
        return out.toByteArray()
    }

    private fun definitionFileId(): ByteArray = defMessage(0, GLOBAL_FILE_ID, listOf(
        FieldDef(0, 1, BASE_TYPE_ENUM), // type = ACTIVITY
        FieldDef(1, 2, BASE_TYPE_UINT16), // manufacturer
        FieldDef(2, 2, BASE_TYPE_UINT16), // product
        FieldDef(4, 4, BASE_TYPE_UINT32), // time_created
    ))

    private fun dataFileId(session: Session): ByteArray {
        val d = Bytes()
        d.u8(0) // local message type 0
        d.u8(4) // type = ACTIVITY
        // The development manufacturer value is paired with product 0.
        d.u16(MANUFACTURER_DEVELOPMENT) // manufacturer = development
        d.u16(0) // product = 0 for development
        d.u32(fitTimestamp(session.startedAt)) // time_created
        return d.toByteArray()
    }

    private fun definitionSession(): ByteArray = defMessage(1, GLOBAL_SESSION, listOf(
        FieldDef(253, 4, BASE_TYPE_UINT32), // timestamp
        FieldDef(2, 4, BASE_TYPE_UINT32), // start_time
        FieldDef(7, 4, BASE_TYPE_UINT32), // total_elapsed_time
        FieldDef(8, 4, BASE_TYPE_UINT32), // total_timer_time
        FieldDef(9, 4, BASE_TYPE_UINT32), // total_distance (1/100 m)
        FieldDef(16, 1, BASE_TYPE_UINT8), // avg_heart_rate
        FieldDef(17, 1, BASE_TYPE_UINT8), // max_heart_rate
        FieldDef(5, 1, BASE_TYPE_ENUM), // sport
        FieldDef(6, 1, BASE_TYPE_ENUM), // sub_sport
        FieldDef(11, 2, BASE_TYPE_UINT16), // total_calories
        FieldDef(20, 2, BASE_TYPE_UINT16), // avg_power (W)
        FieldDef(21, 2, BASE_TYPE_UINT16), // max_power (W)
        FieldDef(18, 1, BASE_TYPE_UINT8), // avg_cadence (spm)
        FieldDef(19, 1, BASE_TYPE_UINT8), // max_cadence (spm)
    ))

    // Elapsed milliseconds: the session's elapsed clock when positive, else the
    // rowed + rest split time, else start-to-end, else the last sample offset.
    private fun movingMs(session: Session): Long {
        // The takeIf checks let a zero clock or a zero split total fall through to the next
        // source. For example, with no elapsed clock, two 500 s splits and a 60 s rest give 1060
        // s, which becomes 1,060,000 ms.
        val seconds = session.elapsedSeconds?.takeIf { it > 0 }
            ?: ergRowedSeconds(session).takeIf { it > 0 }
            ?: session.endedAt
                ?.let { SessionSplits.secondsBetween(session.startedAt, it) }
                ?: (session.recording.samples.t.lastOrNull()?.toDouble() ?: 0.0)
        // Negative seconds become 0. Values above 4,294,967,295 ms saturate instead of wrapping.
        return u32Truncate(maxOf(0.0, seconds) * 1000)
    }

    // The session's end instant: the power-off stamp (endedAt) when present,
    // else the last sample's offset from the start, else the elapsed clock.
    // Shared by dataSession and dataActivity so both timestamps agree.
    fun endInstant(session: Session): Instant =
        session.endedAt
            ?: session.recording.samples.t.lastOrNull()?.let { session.startedAt.plusSeconds(it.toLong()) }
            ?: plusSeconds(session.startedAt, session.elapsedSeconds ?: 0.0)

    // Rowed + rest time summed over the splits.
    private fun ergRowedSeconds(session: Session): Double {
        val splits = SessionSplits.extract(session.recording)
        // Null rests are skipped, so splits without a rest add only their rowed time.
        return splits.sumOf { it.durationSeconds } + splits.mapNotNull { it.restSeconds }.sum()
    }

    // Timer milliseconds: the split-derived rowed + rest time when available,
    // else the active seconds, else the elapsed clock.
    private fun timerMs(session: Session): Long {
        val rowed = ergRowedSeconds(session)
        // Only a positive split total is used. Otherwise active seconds are tried, and then the
        // same value as total_elapsed_time.
        if (rowed > 0) return u32Truncate(rowed * 1000)
        session.activeSeconds
            ?.takeIf { it > 0 }
            ?.let { return u32Truncate(maxOf(0.0, it) * 1000) }
        return movingMs(session)
    }

    private fun dataSession(session: Session): ByteArray {
        val start = fitTimestamp(session.startedAt)
        // endInstant is shared with dataActivity, so the session and activity timestamps agree.
        val end = fitTimestamp(endInstant(session))
        // Meters become centimeters, rounded half away from zero. For example, 2000.004 m gives
        // 200000.4, which rounds to 200000 cm. Negative totals become 0.
        val totalDistanceCm = u32Truncate(Rounding.halfAwayFromZero(maxOf(0.0, session.totalMeters) * 100))
        val hr = session.heartRateStats
        val (avgPower, maxPower) = powerStats(session)
        val (avgCad, maxCad) = cadenceStats(session)
        val d = Bytes()
        d.u8(1) // local message type
        d.u32(end) // timestamp (power-off, else last sample)
        d.u32(start) // start_time
        d.u32(movingMs(session)) // total_elapsed_time
        d.u32(timerMs(session)) // total_timer_time
        d.u32(totalDistanceCm) // total_distance
        // Absent heart-rate stats are written as 0.
        d.u8(clampU8(hr.average ?: 0)) // avg_heart_rate
        d.u8(clampU8(hr.maximum ?: 0)) // max_heart_rate
        d.u8(SPORT_ROWING) // sport
        d.u8(SUB_SPORT_INDOOR_ROWING) // sub_sport
        d.u16(clampU16(session.totalCalories ?: 0)) // total_calories
        d.u16(avgPower) // avg_power
        d.u16(maxPower) // max_power
        d.u8(avgCad) // avg_cadence (spm)
        d.u8(maxCad) // max_cadence (spm)
        return d.toByteArray()
    }

    /**
     * FIT avg/max power fields: the highest lap peak and
     * [SessionSplits.avgPowerWatts], each 0 when absent.
     */
    private fun powerStats(session: Session): Pair<Int, Int> {
        // The maximum comes from the recorded laps' peakPower, and the average from the split
        // model. Each is 0 when absent and clamped to 16 bits.
        val maxW = session.recording.laps.maxOfOrNull { it.peakPower } ?: 0
        val avgW = SessionSplits.avgPowerWatts(session.recording) ?: 0
        return clampU16(avgW) to clampU16(maxW)
    }

    /**
     * Rower avg/max cadence (spm) from the per-sample `strokeRate`, dropping
     * zeros and readings of 100 spm or more.
     */
    private fun cadenceStats(session: Session): Pair<Int, Int> {
        val rates = session.recording.samples.strokeRate
            .map { it.toInt() }
            .filter { it > 0 && it < 100 }
        if (rates.isEmpty()) return 0 to 0
        // Integer division truncates. For example, rates 20, 21, 22 and 22 sum to 85, and 85 / 4
        // gives 21.
        val avg = rates.sum() / rates.size
        return minOf(0xFF, avg) to minOf(0xFF, rates.max())
    }

    private fun definitionLap(): ByteArray = defMessage(4, GLOBAL_LAP, listOf(
        FieldDef(254, 2, BASE_TYPE_UINT16), // message_index
        FieldDef(253, 4, BASE_TYPE_UINT32), // timestamp (= lap end)
        FieldDef(2, 4, BASE_TYPE_UINT32), // start_time
        FieldDef(7, 4, BASE_TYPE_UINT32), // total_elapsed_time
        FieldDef(8, 4, BASE_TYPE_UINT32), // total_timer_time
        FieldDef(9, 4, BASE_TYPE_UINT32), // total_distance (1/100 m)
        FieldDef(13, 2, BASE_TYPE_UINT16), // avg_speed (1/1000 m/s)
        FieldDef(19, 2, BASE_TYPE_UINT16), // avg_power (W)
        FieldDef(15, 1, BASE_TYPE_UINT8), // avg_heart_rate
        FieldDef(17, 1, BASE_TYPE_UINT8), // avg_cadence (SPM)
        FieldDef(23, 1, BASE_TYPE_ENUM), // intensity (0 = work, 1 = rest)
    ))

    /**
     * FIT_MSG_LAP for one work or rest span from [start] to [end]. Elapsed and
     * timer time are both the span's duration; `intensity` tags the lap as
     * work (0) or rest (1). No lap event/event_type fields are written.
     */
    private fun dataLap(
        index: Int,
        start: Instant,
        end: Instant,
        distanceMeters: Double,
        watts: Int,
        avgHR: Int,
        strokeRate: Int,
        intensity: Int,
    ): ByteArray {
        // A span whose end is before its start counts as 0 s. Both times and the speed are then 0,
        // which avoids dividing by zero.
        val seconds = maxOf(0.0, SessionSplits.secondsBetween(start, end))
        val durationMs = u32Truncate(seconds * 1000)
        val distCm = u32Truncate(Rounding.halfAwayFromZero(maxOf(0.0, distanceMeters) * 100))
        // avg_speed in 1/1000 m/s — guard dur=0.
        val speedMmS = if (seconds > 0)
            // Speed is meters per second scaled to mm/s. For example, 500 m in 100 s gives 5000.
            // Values are capped at 65535 so the 16-bit field cannot wrap.
            minOf(65535.0, Rounding.halfAwayFromZero(maxOf(0.0, distanceMeters) / seconds * 1000)).toInt()
        else 0
        val d = Bytes()
        d.u8(4) // local message type
        // The cap keeps the 16-bit field from wrapping on very long interval lists.
        d.u16(minOf(65535, index)) // message_index
        // timestamp — the lap's end, like the session timestamp.
        d.u32(fitTimestamp(end))
        d.u32(fitTimestamp(start)) // start_time
        d.u32(durationMs) // total_elapsed_time
        // total_timer_time: the same span as the elapsed time.
        d.u32(durationMs)
        d.u32(distCm) // total_distance
        d.u16(speedMmS) // avg_speed
        d.u16(clampU16(watts)) // avg_power
        d.u8(clampU8(avgHR)) // avg_heart_rate
        d.u8(clampU8(strokeRate)) // avg_cadence (SPM)
        d.u8(intensity) // intensity (0 = work, 1 = rest)
        return d.toByteArray()
    }

    private fun definitionRecord(): ByteArray = defMessage(2, GLOBAL_RECORD, listOf(
        FieldDef(253, 4, BASE_TYPE_UINT32), // timestamp
        FieldDef(5, 4, BASE_TYPE_UINT32), // distance (1/100 m)
        FieldDef(6, 2, BASE_TYPE_UINT16), // speed (1/1000 m/s)
        FieldDef(7, 2, BASE_TYPE_UINT16), // power (W)
        FieldDef(3, 1, BASE_TYPE_UINT8), // heart_rate
        FieldDef(4, 1, BASE_TYPE_UINT8), // cadence (SPM)
    ))

    private fun dataRecord(sample: Sample): ByteArray {
        val d = Bytes()
        d.u8(2) // local message type
        d.u32(sample.timestamp)
        d.u32(sample.distanceCm)
        d.u16(sample.speedMmPerSec)
        d.u16(sample.powerW)
        d.u8(sample.heartRate)
        d.u8(sample.cadence)
        return d.toByteArray()
    }

    private fun definitionActivity(): ByteArray = defMessage(3, GLOBAL_ACTIVITY, listOf(
        FieldDef(253, 4, BASE_TYPE_UINT32), // timestamp
        FieldDef(0, 4, BASE_TYPE_UINT32), // total_timer_time
        FieldDef(1, 2, BASE_TYPE_UINT16), // num_sessions
        FieldDef(2, 1, BASE_TYPE_ENUM), // type
        FieldDef(3, 1, BASE_TYPE_ENUM), // event
        FieldDef(4, 1, BASE_TYPE_ENUM), // event_type
        FieldDef(5, 4, BASE_TYPE_UINT32), // local timestamp
    ))

    private fun dataActivity(session: Session): ByteArray {
        // Same end-of-data anchor as dataSession's timestamp, so the ACTIVITY
        // timestamp agrees with the session summary.
        val end = endInstant(session)
        val d = Bytes()
        d.u8(3) // local message type
        d.u32(fitTimestamp(end)) // timestamp
        d.u32(timerMs(session)) // total_timer_time
        // This must match the single session message written above.
        d.u16(1) // num_sessions: a single workout session
        d.u8(0) // type = MANUAL
        d.u8(26) // event = ACTIVITY
        d.u8(1) // event_type = STOP
        // local_timestamp in the session's time zone (UTC when unknown).
        d.u32(localTimestamp(end, session.timeZoneIdentifier))
        return d.toByteArray()
    }

    /**
     * The FIT ACTIVITY `local_timestamp`: [instant] expressed in [zone].
     * Returns the UTC [fitTimestamp] when the identifier is null or
     * unresolvable. DST is applied via the zone's rules at [instant].
     */
    fun localTimestamp(instant: Instant, zone: String?): Long {
        if (zone == null) return fitTimestamp(instant)
        // ZoneId.of throws on an unknown identifier. runCatching turns that into the UTC fallback.
        val tz = runCatching { ZoneId.of(zone) }.getOrNull() ?: return fitTimestamp(instant)
        val offset: ZoneOffset = tz.rules.getOffset(instant)
        // The zone offset is added to the UTC FIT seconds. For example, an offset of +3600 s adds
        // 3600. The result is clamped into the unsigned 32-bit range so a negative offset cannot
        // go below 0.
        return (fitTimestamp(instant) + offset.totalSeconds).coerceIn(0, 0xFFFFFFFFL)
    }

    // ---- samples + helpers -------------------------------------------------

    /**
     * Drop a [Sample] whose distance does not advance more than 1 cm past the
     * last kept one: a stationary stretch where no rowing happened.
     */
    fun droppingUnrowedTime(samples: List<Sample>): List<Sample> {
        val kept = ArrayList<Sample>()
        var lastKeptDistanceCm: Long? = null
        for (sample in samples) {
            // Comparison is against the last kept sample, not the previous one. For example, if
            // the last kept distance is 1000 cm, 1001 is dropped and 1002 is kept, so slow creep
            // adds up until it passes the threshold. The first sample is always kept.
            if (lastKeptDistanceCm != null && sample.distanceCm <= lastKeptDistanceCm + 1) continue
            kept += sample
            lastKeptDistanceCm = sample.distanceCm
        }
        return kept
    }

    // One FIT sample per recorded index; the recording maps each index to its
    // wall-clock instant.
    private fun samples(session: Session): List<Sample> {
        val recording = session.recording
        val s = recording.samples
        return s.t.indices.map { i ->
            Sample(
                timestamp = fitTimestamp(recording.timestampOfSample(i)),
                distanceCm = maxOf(0.0, Rounding.halfAwayFromZero(s.distance[i].toDouble() * 100)).toLong(),
                speedMmPerSec = minOf(65535.0, maxOf(0.0, s.speed[i].toDouble() * 1000)).toInt(),
                powerW = clampU16(s.watts[i].toInt()),
                heartRate = clampU8(s.hr[i].toInt()),
                cadence = clampU8(s.strokeRate[i].toInt()),
            )
        }
    }

    /** FIT timestamp: seconds since 1989-12-31, fractional part truncated. */
    fun fitTimestamp(instant: Instant): Long =
        u32Truncate((instant.epochSecond - FIT_EPOCH) + instant.nano / 1_000_000_000.0)

    /**
     * Fractional seconds are kept down to nanoseconds. Anything finer is truncated by toLong.
     */
    private fun plusSeconds(instant: Instant, seconds: Double): Instant =
        instant.plusNanos((seconds * 1_000_000_000).toLong())

    /** Saturating truncation into the unsigned 32-bit range. */
    private fun u32Truncate(x: Double): Long = x.coerceIn(0.0, 4_294_967_295.0).toLong()

    private fun clampU16(x: Int): Int = x.coerceIn(0, 0xFFFF)

    private fun clampU8(x: Int): Int = x.coerceIn(0, 0xFF)

    /** A small little-endian byte-append writer. */
    private class Bytes {
        private val out = ByteArrayOutputStream()
        fun u8(v: Int) { out.write(v and 0xFF) }
        // Only the low 16 bits are written, low byte first. Larger values lose their high bits,
        // which is why callers clamp first.
        fun u16(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF) } // little-endian
        fun u32(v: Long) {
            // Only the low 32 bits are written, least significant byte first.
            for (i in 0 until 4) out.write(((v shr (8 * i)) and 0xFF).toInt())
        } // little-endian
        fun append(bytes: ByteArray) { out.write(bytes) }
        fun toByteArray(): ByteArray = out.toByteArray()
    }

    /**
     * Bit 6 of the record header marks a definition message. Data messages leave it clear.
     */
    private const val LOCAL_DEF_FLAG = 0x40

    // FIT base-type constants.
    private const val BASE_TYPE_ENUM = 0x00
    private const val BASE_TYPE_UINT8 = 0x02
    private const val BASE_TYPE_UINT16 = 0x84
    private const val BASE_TYPE_UINT32 = 0x86

    // Global FIT message numbers.
    private const val GLOBAL_ACTIVITY = 34
    private const val GLOBAL_SESSION = 18
    private const val GLOBAL_LAP = 19
    private const val GLOBAL_RECORD = 20
    private const val GLOBAL_FILE_ID = 0

    // Sport / sub_sport.
    private const val SPORT_ROWING = 15
    private const val SUB_SPORT_INDOOR_ROWING = 14

    // The FIT manufacturer value for development.
    private const val MANUFACTURER_DEVELOPMENT = 255
}
