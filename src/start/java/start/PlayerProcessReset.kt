// Host part: on a device each test would start a new app process; here one JVM runs them all, so
// before a test the player's process-wide state of the last one ends as the process would: the vault
// store singleton is dropped (it names the last test's files and key) and the camera shows no code.
// Robolectric calls it through META-INF/services (src/test/resources).
package start

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.jalrirel.music.player.vault.DiamondVaultStore
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class PlayerProcessReset : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // A static field, so the receiver is null. The store is opened afresh with the new test's
        // files and key.
        DiamondVaultStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Null leaves no code for the next scan.
        GmsBarcodeScanning.show(null)
    }
}
