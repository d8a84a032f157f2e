package app.zenmerex.android.sync

/** Receives update status signals. */
interface UpdateStatusSink {
    /** Reports whether an update is recommended. */
    fun observe(recommended: Boolean) {}

    /** Reports that an update is required, with an optional store link. */
    fun requireUpdate(message: String, storeUrl: String?) {}

    /**
     * Both interface methods have empty default bodies, so an empty object is a complete sink that
     * drops every signal.
     */
    companion object {
        /** A sink that ignores all signals. */
        val ignored: UpdateStatusSink = object : UpdateStatusSink {}
    }
}
