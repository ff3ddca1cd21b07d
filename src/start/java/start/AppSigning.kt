// Host part: the certificate the installed app is signed with. Robolectric installs the app's package
// without one; the system reports the APK's signer, so this puts a self-signed certificate in the
// package's signing info for PackageManager to return.
package start

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

object AppSigning {
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        // A new key on each call, so the signer certificate differs from run to run.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val now = System.currentTimeMillis()
        val name = X500Name("CN=App Signer")
        // Issuer and subject are the same name, so it is self-signed; the serial is the current
        // time, validity starts a minute back and lasts 3650 days.
        val certificate = JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 3650L * 86_400_000L), name, pair.public
        ).build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        Shadow.extract<ShadowSigningInfo>(signingInfo).setSignatures(arrayOf(Signature(certificate.encoded)))
        // Written into the installed package's info, so later PackageManager lookups return this
        // signer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
    }
}
