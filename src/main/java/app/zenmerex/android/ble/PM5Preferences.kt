package app.zenmerex.android.ble

import app.zenmerex.android.persistence.Defaults

/**
 * The user's PM5 preferences, stored in [Defaults].
 *
 * [sampleRate] is the rate the monitor is asked to use. [lcdRenderLagSeconds] is the lag
 * between the reported time and the display.
 */
class PM5Preferences(private val defaults: Defaults?) {

    /** The preferred sample rate. Defaults to 1/4 s when nothing (or an unknown value) is stored. */
    var sampleRate: PM5SampleRate
        get() {
            val d = defaults ?: return PM5SampleRate.QuarterSecond
            // A missing key gives the default rather than whatever int returns for it.
            if (SAMPLE_RATE_KEY !in d.keys()) return PM5SampleRate.QuarterSecond
            val raw = d.int(SAMPLE_RATE_KEY)
            // An unknown stored raw value also falls back, never throws.
            return PM5SampleRate.entries.firstOrNull { it.raw == raw }
                ?: PM5SampleRate.QuarterSecond
        }
        set(value) {
            defaults?.setInt(SAMPLE_RATE_KEY, value.raw)
        }

    /** Display lag in seconds, stored as whole milliseconds and clamped to 0..[MAX_LCD_LAG]. */
    var lcdRenderLagSeconds: Double
        get() {
            val d = defaults ?: return DEFAULT_LCD_LAG
            if (LCD_LAG_KEY !in d.keys()) return DEFAULT_LCD_LAG
            // Stored milliseconds to seconds: 200 gives 0.2.
            return d.int(LCD_LAG_KEY) / 1000.0
        }
        set(value) {
            // Clamp, then round to milliseconds: 0.2 stores 200, 2.0 stores 1500, -0.1 stores 0.
            defaults?.setInt(LCD_LAG_KEY, Math.round(value.coerceIn(0.0, MAX_LCD_LAG) * 1000).toInt())
        }

    companion object {
        const val SAMPLE_RATE_KEY = "pm5.preferredSampleRate"
        const val LCD_LAG_KEY = "pm5.lcdRenderLagMs"
        const val MAX_LCD_LAG = 1.5
        const val LCD_LAG_STEP = 0.05

        const val DEFAULT_LCD_LAG = 0.2
    }
}
