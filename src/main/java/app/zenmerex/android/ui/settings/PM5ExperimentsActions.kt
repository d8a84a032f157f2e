/*
 * Every experiment callback defaults to a no-op; implementers override only needed ones.
 */
package app.zenmerex.android.ui.settings

interface PM5ExperimentsActions {
    fun runIdleBroadcastProbe() {}
    fun runFixedPieceScreenPoll() {}
    fun runDocUndefinedRest() {}
    fun cancel() {}
    fun terminateErg() {}
    fun exportLog() {}
}
