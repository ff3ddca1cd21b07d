/*
 * Initializes WalletConnectManager once per process, before any activity is created.
 */
package com.dorvotor.gtavi.ps5wallet

import android.app.Application

class GtaviWalletApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        WalletConnectManager.initialize(this)
    }
}
