/*
 * Checks that the launcher finishes itself and forwards to Bitcoin on first run, and after that to
 * whichever chain ChainNavigator.open last chose.
 */
package com.dorvotor.gtavi.ps5wallet

import com.dorvotor.bishikiwallet.BitcoinWalletActivity
import com.dorvotor.diamondwallet.EthereumWalletActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    /**
     * Builds a new launcher on each call so the remembered chain is read again, and returns the
     * class of the activity it started.
     */
    private fun launchedScreen(): String? {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertTrue(launcher.isFinishing)
        return shadowOf(launcher).nextStartedActivity.component?.className
    }

    @Test
    fun opensBitcoinFirstThenTheRememberedChain() {
        assertEquals(BitcoinWalletActivity::class.java.name, launchedScreen())

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Choosing Ethereum here is what the next launcher must remember.
        ChainNavigator.open(launcher, WalletChain.ETHEREUM)
        assertEquals(EthereumWalletActivity::class.java.name, launchedScreen())
    }
}
