package app.zenmerex.android.sync

/**
 * A tiny string-secret store, one account per logical secret.
 */
interface SecretStore {
    /**
     * Null means nothing is stored under this account.
     */
    fun secret(account: String): String?
    fun setSecret(account: String, value: String)
    fun clearSecret(account: String)
}
