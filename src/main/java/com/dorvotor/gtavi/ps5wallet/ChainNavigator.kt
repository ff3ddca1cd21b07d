/*
 * Remembers which wallet chain the user last opened and routes to that chain's wallet screen. open
 * saves the choice before launching, so a later selectedChain call returns the chain that was just
 * opened.
 */
package com.dorvotor.gtavi.ps5wallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.dorvotor.bishikiwallet.BitcoinWalletActivity
import com.dorvotor.diamondwallet.EthereumWalletActivity

object ChainNavigator {
    private const val PREFS = "gtavi_dual_wallet_preferences"
    private const val KEY_SELECTED_CHAIN = "selected_chain"

    fun selectedChain(context: Context): WalletChain {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SELECTED_CHAIN, WalletChain.BITCOIN.name)
        // A missing preference reads as BITCOIN; an empty or unknown stored name makes valueOf
        // throw, so any unreadable preference falls back to BITCOIN as well.
        return runCatching { WalletChain.valueOf(raw.orEmpty()) }
            .getOrDefault(WalletChain.BITCOIN)
    }

    /**
     * The choice is saved with apply, which writes to disk asynchronously, and the calling
     * activity is finished after the launch so it does not stay beneath the wallet screen.
     */
    fun open(activity: Activity, chain: WalletChain) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED_CHAIN, chain.name)
            .apply()

        val destination = when (chain) {
            WalletChain.BITCOIN -> BitcoinWalletActivity::class.java
            WalletChain.ETHEREUM -> EthereumWalletActivity::class.java
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing destination instance in the task to the
        // front instead of stacking a new copy.
        activity.startActivity(
            Intent(activity, destination).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        )
        activity.finish()
        // Zero animation resources turn off the switch transition.
        @Suppress("DEPRECATION")
        activity.overridePendingTransition(0, 0)
    }
}
