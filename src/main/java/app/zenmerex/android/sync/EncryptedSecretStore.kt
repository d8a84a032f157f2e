/*
 * Stores per-account secret strings in an encrypted preferences file that is opened through a
 * Keystore master key on first use. If the file cannot be opened, it is deleted and recreated,
 * which loses any secrets saved earlier.
 */
package app.zenmerex.android.sync

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * [SecretStore] backed by [EncryptedSharedPreferences] (values AES-256-GCM, keys
 * AES-256-SIV) under a [MasterKey] in the Android Keystore.
 */
class EncryptedSecretStore(
    private val context: Context,
    private val fileName: String = DEFAULT_FILE_NAME,
) : SecretStore {

    /**
     * Lazy, so the Keystore and file work runs only at the first secret, setSecret or clearSecret
     * call; if opening throws, the next access tries again.
     */
    private val prefs: SharedPreferences by lazy { open() }

    private fun open(): SharedPreferences {
        val masterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return try {
            create(masterKey)
        } catch (e: Exception) {
            // A prefs file that can no longer be opened is discarded and created anew.
            context.deleteSharedPreferences(fileName)
            // An exception from this second attempt is not caught and reaches the caller of that
            // first access.
            create(masterKey)
        }
    }

    private fun create(masterKey: MasterKey): SharedPreferences = EncryptedSharedPreferences.create(
        context,
        fileName,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    override fun secret(account: String): String? = prefs.getString(account, null)

    override fun setSecret(account: String, value: String) {
        // apply writes to disk in the background, but a secret read made right after already sees
        // the new value.
        prefs.edit().putString(account, value).apply()
    }

    override fun clearSecret(account: String) {
        prefs.edit().remove(account).apply()
    }

    companion object {
        const val DEFAULT_FILE_NAME = "zenmerex-secrets"
    }
}
