package app.zenmerex.android.persistence

/**
 * Owner scoping for the local datastore.
 *
 * Every row belongs either to nobody (anonymous) or to one specific account id.
 */
object LocalOwner {
    /** Sentinel owner value used for anonymous scans. */
    const val foreign: Int = -1

    /**
     * Whether a row owned by [owner] is visible to [to]: an anonymous viewer sees only
     * anonymous rows; an account sees anonymous rows and its own.
     */
    fun isVisible(owner: Int?, to: Int?): Boolean =
        if (to == null) owner == null else owner == null || owner == to
}
