package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.ble.PM5Preferences
import app.zenmerex.android.ble.PM5SampleRate
import app.zenmerex.android.ui.connect.DeviceRadios

/** Apply the sample rate to the connected machine: the preferred rate when [fast], the
 *  programming rate otherwise, and log whether it was written. */
internal class ApplySampleRate(
    private val pm5Preferences: PM5Preferences,
    private val radios: DeviceRadios,
) {
    suspend operator fun invoke(fast: Boolean) {
        // When not fast, the stored preference is ignored.
        val rate = if (fast) pm5Preferences.sampleRate else PM5SampleRate.PROGRAMMING
        // False means there was no characteristic to write to; this is only logged, never raised.
        val written = radios.connection.setSampleRate(rate)
        PM5Log.add(
            "[SessionModel] sample rate → ${rate.name}" +
                (if (written) "" else " (not written: no characteristic)"),
        )
    }
}
