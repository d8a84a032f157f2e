package app.zenmerex.android.persistence

object PendingOwnership {
    /**
     * An entry may be flushed when it has no owner, or when its owner is the given account.
     */
    fun mayFlush(owner: Int?, asAccount: Int?): Boolean =
        owner == null || owner == asAccount

    /**
     * Ownerless entries survive sign-out, and a null account drops nothing.
     */
    fun dropsOnSignOut(owner: Int?, ofAccount: Int?): Boolean =
        ofAccount != null && owner == ofAccount
}
