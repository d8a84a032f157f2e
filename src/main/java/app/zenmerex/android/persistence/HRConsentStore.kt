package app.zenmerex.android.persistence

/** HR consent flag, scoped per storage realm; allowed unless stored otherwise. */
class HRConsentStore(
    private val defaults: Defaults,
    private val realm: StorageRealm,
) {

    /**
     * The realm suffix keeps each realm's flag under its own key.
     */
    private val scopedKey: String
        get() = key + realm.storageSuffix

    var allowed: Boolean
        get() = defaults.boolean(scopedKey) ?: true
        set(value) = defaults.setBoolean(scopedKey, value)

    /** Follows server consent on fresh fetches only. */
    fun follow(hasHRConsent: Boolean, fresh: Boolean) {
        // Non-fresh results never override the local choice.
        if (!fresh) return
        allowed = hasHRConsent
    }

    companion object {
        const val key = "hrConsentAllowed"
    }
}
