// STAND-IN (host part): a software "AndroidKeyStore" JCA provider, which Robolectric lacks.
package az.uda.cloud.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/** Installs a software provider (in-memory keys) that is enough for androidx.security MasterKey + Tink. */
object FakeAndroidKeyStore {
    /**
     * Keys live only in this in-process map, shared by every store instance, and vanish with the
     * process, unlike the device keystore, which keeps them across restarts.
     */
    val keys = Collections.synchronizedMap(HashMap<String, Key>())

    fun install() {
        // Each Robolectric sandbox loads its own copy of this class: a provider from another one is replaced.
        if (Security.getProvider("AndroidKeyStore")?.javaClass?.classLoader === javaClass.classLoader) return
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "fake AndroidKeyStore for tests") {
            init {
                put("KeyStore.AndroidKeyStore", StoreSpi::class.java.name)
                put("KeyGenerator.AES", AesGenSpi::class.java.name)
            }
        })
    }

    class StoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private val delegate: KeyGenerator = KeyGenerator.getInstance("AES", "SunJCE")
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            delegate.init(spec!!.keySize.takeIf { it > 0 } ?: 256)
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        /**
         * Gives a plain SunJCE key whose bytes getEncoded returns and ignores the spec's purposes,
         * unlike device keystore keys.
         */
        override fun engineGenerateKey(): SecretKey = delegate.generateKey().also { keys[spec!!.keystoreAlias] = it }
    }
}
