// Stand-in for the device's Android Keystore, which Robolectric does not provide: a JCA provider
// named "AndroidKeyStore" holding AES keys in memory, enough for androidx.security's MasterKey and
// Tink's keystore-wrapped keysets (EncryptedSecretStore) to run in tests and the README's start.
package app.zenmerex.stubs.android

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    /**
     * Keys live only in this map, shared by every store and generator in the JVM and lost when it
     * exits. The device's Android Keystore keeps them across restarts.
     */
    private val keys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

    /** Registers the provider once per JVM. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StandInProvider())
    }

    private const val NAME = "AndroidKeyStore"

    private class StandInProvider : Provider(NAME, "1.0", "in-memory stand-in for the Android Keystore") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) {
            keys[alias] = SecretKeySpec(key, "AES")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = Unit
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom) {
            this.random = random
        }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Read by name: a provider registered from another test sandbox sees another class.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (size > 0) bits = size
            random?.let { this.random = it }
        }
        /**
         * Accepts a bare key size, whereas the device keystore's AES generator refuses to
         * initialise without a KeyGenParameterSpec.
         */
        override fun engineInit(keysize: Int, random: SecureRandom) {
            bits = keysize
            this.random = random
        }
        override fun engineGenerateKey(): SecretKey {
            // The raw key bytes stay readable through getEncoded, whereas a key from the device's
            // keystore returns null there.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            alias?.let { keys[it] = key }
            return key
        }
    }
}
