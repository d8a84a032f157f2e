package app.zenmerex.android.ui.live

import app.zenmerex.android.sync.LiveOpen

// Links from a linked-event live session to that event's page on the web, copied from
// the values of a LiveOpen.
data class LiveEventLinks(
    val path: String? = null,
    val publicUrl: String? = null,
) {
    val isEmpty: Boolean get() = path == null && publicUrl == null

    companion object {
        // Links for the event the open session is linked to, or null when there is no
        // open session or it carries no eventId.
        fun of(open: LiveOpen?): LiveEventLinks? =
            open?.takeIf { it.eventId != null }?.let {
                // path and publicUrl may each still be null, so a non-null result can still be
                // isEmpty.
                LiveEventLinks(path = it.path, publicUrl = it.publicUrl)
            }
    }
}
