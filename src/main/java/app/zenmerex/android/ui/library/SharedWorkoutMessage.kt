package app.zenmerex.android.ui.library

import app.zenmerex.android.sync.SyncError

/**
 * Maps a shared-workout **resolve** failure to a readable sentence.
 * Not-signed-in gets its own prompt; HTTP failures show the server's detail
 * (or the error message); would-version-history, upgrade-required,
 * encoding and decoding show their message. Not-configured, transport and
 * any non-sync failure collapse to a calm "couldn't reach the server".
 */
object SharedWorkoutMessage {
    /** The calm fallback for configuration, transport and non-sync failures. */
    const val UNREACHABLE = "Couldn't reach the server just now — please try again."

    /** The generic fallback when a shared link isn't a known one. */
    const val FALLBACK = "Try opening the link again."

    /**
     * Never throws; any Throwable outside these cases maps to UNREACHABLE.
     */
    fun of(error: Throwable): String = when {
        error is SyncError.NotSignedIn -> "Sign in to open a shared workout."
        // Uses the error's own message when the server sent no detail.
        error is SyncError.Http -> error.serverDetail ?: error.message
        error is SyncError.WouldVersionHistory || error is SyncError.UpgradeRequired -> error.message
        error is SyncError.Encoding || error is SyncError.Decoding -> error.message
        error is SyncError.Transport -> UNREACHABLE
        // Identity check, so NotConfigured must be a single shared instance.
        error === SyncError.NotConfigured -> UNREACHABLE
        else -> UNREACHABLE
    } ?: UNREACHABLE
}
