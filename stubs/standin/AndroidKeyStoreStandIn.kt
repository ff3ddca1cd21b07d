// Stand-in for the device's secure keystore: a JCA provider registered as "AndroidKeyStore" that does
// the real crypto in software (AES keys, EC key pairs with a certificate chain, KeyInfo). Not part
// of the app; a run or test installs it with AndroidKeyStoreStandIn.install().
package standin

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Keeps generated keys in one process-wide map: AesGenerator and EcGenerator write entries to it,
 * and Store and InfoFactory read them. Unlike the Android keystore, nothing outlives the process,
 * and KeyInfo always reports a software security level.
 */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Software stand-in for the Android keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("KeyFactory.EC", InfoFactory::class.java.name)
    }

    class Entry(val key: Key, val chain: Array<Certificate>?, val spec: KeyGenParameterSpec, val size: Int)

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
        override fun engineLoad(param: java.security.KeyStore.LoadStoreParameter?) = Unit
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.clone()
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.first()
        /**
         * Returns the time of the call, not the time the key was made as Android does.
         */
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.let { Date() }
        /**
         * Android can import keys and certificates through these calls, but this stub throws
         * instead.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are generated inside the keystore")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are generated inside the keystore")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificates are made inside the keystore")
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.chain?.first() == cert }?.key
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            val size = spec.keySize.takeIf { it > 0 } ?: 256
            // This is a plain software key. Unlike Android keystore keys, it exposes its bytes and
            // is not limited to the purposes, modes or paddings in the spec.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
            entries[spec.keystoreAlias] = Entry(key, null, spec, size)
            return key
        }
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            val curve = (spec.algorithmParameterSpec as? ECGenParameterSpec) ?: ECGenParameterSpec("secp256r1")
            val generator = KeyPairGenerator.getInstance("EC").apply { initialize(curve) }
            val pair = generator.generateKeyPair()
            val root = generator.generateKeyPair()
            // Without an attestation challenge, Android gives one self-signed certificate built
            // from the spec's subject, serial and validity. This stub ignores those and builds a
            // fixed two-certificate chain.
            val rootCertificate = certificate("CN=Stand-in Keystore Root", root.public, "CN=Stand-in Keystore Root", root.private)
            val leaf = certificate("CN=Android Keystore Key", pair.public, "CN=Stand-in Keystore Root", root.private)
            entries[spec.keystoreAlias] = Entry(pair.private, arrayOf(leaf, rootCertificate), spec, 256)
            return pair
        }

        private fun certificate(subject: String, key: PublicKey, issuer: String, signer: PrivateKey): X509Certificate {
            val now = System.currentTimeMillis()
            val holder = JcaX509v3CertificateBuilder(
                X500Name(issuer), BigInteger.valueOf(now).add(BigInteger.valueOf(serial++)),
                Date(now - 60_000), Date(now + 3650L * 86_400_000L), X500Name(subject), key
            ).build(JcaContentSignerBuilder("SHA256withECDSA").build(signer))
            return JcaX509CertificateConverter().getCertificate(holder)
        }
    }

    class InfoFactory : KeyFactorySpi() {
        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = throw UnsupportedOperationException()
        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: Key?): Key = throw UnsupportedOperationException()

        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            val (alias, entry) = entries.entries.firstOrNull { it.value.key == key }?.toPair()
                ?: throw java.security.spec.InvalidKeySpecException("Not a keystore key")
            require(keySpec == KeyInfo::class.java) { "Only KeyInfo is available" }
            val spec = entry.spec
            val info = KeyInfo(
                alias, false, KeyProperties.ORIGIN_GENERATED, entry.size, null, null, null,
                spec.purposes, spec.encryptionPaddings, spec.signaturePaddings, spec.digests, spec.blockModes,
                spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds,
                spec.userAuthenticationType, false, false, false, spec.isInvalidatedByBiometricEnrollment,
                false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE, -1
            )
            return keySpec.cast(info)
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        internal val entries = ConcurrentHashMap<String, Entry>()
        private var serial = 1L

        /** Registers the provider once per process; keys live until the process ends. */
        @JvmStatic
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
