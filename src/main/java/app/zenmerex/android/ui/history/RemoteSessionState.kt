package app.zenmerex.android.ui.history

/**
 * State of a remote session's download on this device. Once the download
 * finishes, the value becomes [Downloaded] with the loaded [SessionDetail];
 * a failed download carries its error message in [Failed].
 */
sealed interface RemoteSessionState {
    data object NotDownloaded : RemoteSessionState
    data object Downloading : RemoteSessionState
    /**
     * Only Downloaded holds a SessionDetail; the other states carry none.
     */
    data class Downloaded(val detail: SessionDetail) : RemoteSessionState
    /**
     * Only the message text is kept, not the error itself.
     */
    data class Failed(val message: String) : RemoteSessionState
}
