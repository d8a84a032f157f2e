package app.zenmerex.android.app

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import app.zenmerex.android.sync.LogbookCallback
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds one in-flight Logbook sign-in and delivers its callback.
 *
 * It remembers if the activity was paused while a sign-in was in flight, so that coming back without a callback
 * cancels the wait — a Custom Tabs launch has no dedicated cancel signal here, we only learn the tab was closed
 * when the activity resumes. [outcome] is a hot StateFlow the sign-in screen observes; the screen clears it via
 * [clearOutcome] once it has shown it, so a fresh visit to sign-in never replays an old result.
 */
internal class LogbookConnection(private val authCallbackScheme: String) {

    /** The last sign-in callback (success OR failure), held so the sign-in screen can show it. Null = none yet. */
    private val lastOutcome = MutableStateFlow<LogbookCallback.Outcome?>(null)
    /**
     * This is a read-only view; only deliver() and clearOutcome() change the value.
     */
    val outcome: StateFlow<LogbookCallback.Outcome?> = lastOutcome.asStateFlow()

    /** The in-flight sign-in's completion gate; null when not waiting on a browser. */
    private var pending: CompletableDeferred<LogbookCallback.Outcome?>? = null
    private var backgrounded = false

    /**
     * Open [url] in a Custom Tab and wait until [deliver] is called with the callback. The outcome also lands on
     * [outcome]. null = closed without completing (the wait was cancelled). Does not catch its own exceptions.
     */
    suspend fun open(context: Context, url: String): LogbookCallback.Outcome? {
        val gate = CompletableDeferred<LogbookCallback.Outcome?>()
        // deliver() and cancel() complete this gate. A second open() replaces it.
        pending = gate
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, Uri.parse(url))
        // This suspends until a callback is delivered or the wait is cancelled.
        return gate.await()
    }

    /**
     * Deliver an incoming link if it is a Logbook OAuth callback. If a sign-in is in flight it completes it;
     * otherwise (a stray late redirect) the outcome is still stored so a later visit reflects it, and true is
     * returned either way so the caller knows to stop routing the URL elsewhere. False only when not a callback.
     */
    fun deliver(url: String): Boolean {
        if (!LogbookCallback.isCallback(url, authCallbackScheme)) return false
        val outcome = LogbookCallback.outcome(url)
        lastOutcome.value = outcome
        // complete() on an already completed gate does nothing, so a late duplicate callback is
        // harmless.
        pending?.complete(outcome)
        pending = null
        return true
    }

    /** Cancels an in-flight wait, completing it with null. */
    fun cancel() { pending?.complete(null); pending = null }

    /**
     * This is false once the gate has been completed, even before pending is cleared.
     */
    val isConnecting: Boolean get() = pending?.isActive == true

    /**
     * Launching the Custom Tab pauses the activity, and that pause is what sets this flag.
     */
    fun onPaused() { if (isConnecting) backgrounded = true }

    /** Returning to the app WITHOUT a callback (user dismissed the tab) cancels an in-flight connect. */
    fun onResumed() {
        // A callback arriving through onNewIntent runs before onResume and clears pending first.
        // So only a return without a callback cancels here.
        if (isConnecting && backgrounded) cancel()
        // The flag is always cleared, so a pause from an earlier sign-in cannot cancel a later
        // one.
        backgrounded = false
    }

    /** Drop the shown result: the sign-in screen calls this once it has consumed [outcome]. */
    fun clearOutcome() { lastOutcome.value = null }
}
