/*
 * Reads interval average pace and power from bytes 8 to 11, ignoring earlier bytes.
 */
package app.zenmerex.android.ble

data class AdditionalStatus2(
    val intervalAvgPaceSecondsPer500m: Double,
    val intervalAvgPowerWatts: Int,
) {
    companion object {
        fun decode(data: ByteArray): AdditionalStatus2? {
            if (data.size < 12) return null
            // Pace is in hundredths of a second: raw 9550 becomes 95.5 s.
            return AdditionalStatus2(
                intervalAvgPaceSecondsPer500m = PM5Bytes.uint16LE(data, 8).toDouble() / 100.0,
                intervalAvgPowerWatts = PM5Bytes.uint16LE(data, 10),
            )
        }
    }
}
