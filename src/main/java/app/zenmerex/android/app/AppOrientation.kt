package app.zenmerex.android.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo

/**
 * Forces the host activity's orientation while the timer runs in landscape;
 * [reset] restores the platform default.
 * Walks the [Context] chain to find the Activity.
 */
object AppOrientation {
    fun force(context: Context, landscape: Boolean) {
        // Sensor landscape allows either landscape rotation. Passing false pins portrait; it does
        // not restore the default.
        findActivity(context)?.requestedOrientation = if (landscape) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    fun reset(context: Context) {
        findActivity(context)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    private fun findActivity(ctx: Context): Activity? {
        var current: Context? = ctx
        // Unwraps baseContext until an Activity appears. A context chain with no Activity yields
        // null, and then force and reset do nothing.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
