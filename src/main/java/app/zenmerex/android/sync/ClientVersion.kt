package app.zenmerex.android.sync

/**
 * Client-version header: every API request carries our version name, build and platform.
 */
object ClientVersion {
    const val HEADER = "X-ZenmeRex-Client"
    const val UPDATE_HEADER = "X-ZenmeRex-Update"
    const val MIN_HEADER = "X-ZenmeRex-Min-Build"
    const val PLATFORM = "android"

    /** This build's number. */
    val build: Int = 2317

    /** Header value, e.g. "android/1.4.6 (2317)". */
    val headerValue: String = headerValue("1.4.6", build)

    /**
     * Format is platform, slash, version name, then the code in parentheses, so other versions
     * keep the same shape.
     */
    fun headerValue(versionName: String, versionCode: Int): String =
        "$PLATFORM/$versionName ($versionCode)"

    /**
     * Stamps X-ZenmeRex-Client through the given header setter.
     */
    fun stamp(setHeader: (String, String) -> Unit) {
        // Only the client header is set here; UPDATE_HEADER and MIN_HEADER are never stamped.
        setHeader(HEADER, headerValue)
    }
}
