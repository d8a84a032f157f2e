/*
 * Turns a raw stroke packet into a session event, scaling only elapsed time and keeping other
 * fields as raw integers.
 */
package app.zenmerex.android.ble

import app.zenmerex.android.domain.SessionEvent

internal object AdditionalStrokeData {
    fun decode(data: ByteArray): SessionEvent.AdditionalStrokeData? {
        // The last field spans bytes 12 to 14, so 15 bytes is the minimum.
        if (data.size < 15) return null
        return SessionEvent.AdditionalStrokeData(
            elapsedSeconds = PM5Bytes.uint24LE(data, 0).toDouble() / 100.0,
            strokePowerWatts = PM5Bytes.uint16LE(data, 3),
            strokeCaloriesPerHour = PM5Bytes.uint16LE(data, 5),
            strokeCount = PM5Bytes.uint16LE(data, 7),
            projectedWorkTimeSeconds = PM5Bytes.uint24LE(data, 9),
            projectedWorkDistanceMeters = PM5Bytes.uint24LE(data, 12),
        )
    }
}
