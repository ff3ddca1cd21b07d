/*
 * Shows no UI itself; it immediately reopens the last selected chain's wallet.
 */
package com.dorvotor.gtavi.ps5wallet

import android.app.Activity
import android.os.Bundle

class LauncherActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ChainNavigator.open(this, ChainNavigator.selectedChain(this))
    }
}
