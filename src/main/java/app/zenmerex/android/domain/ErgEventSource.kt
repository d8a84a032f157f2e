package app.zenmerex.android.domain

/**
 * The capability a platform service needs to receive parsed ergometer events directly.
 */
interface ErgEventSource {
    /**
     * Events are pushed to [sink] as they are parsed, until detachErgEventSink.
     */
    fun attachErgEventSink(sink: (SessionEvent) -> Unit)
    fun detachErgEventSink()
}
