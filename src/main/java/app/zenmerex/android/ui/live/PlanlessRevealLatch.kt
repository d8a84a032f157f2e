package app.zenmerex.android.ui.live

/** Latches the key of the planless reveal that has already happened. */
class PlanlessRevealLatch {
    /** Latched key, or null when nothing has been revealed. */
    var key: String? = null
}
