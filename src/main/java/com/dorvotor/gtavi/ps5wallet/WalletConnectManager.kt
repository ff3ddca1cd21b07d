package com.dorvotor.gtavi.ps5wallet

import android.app.Application

object WalletConnectManager {
    // Set by GtaviWalletApplication.onCreate, which runs once per process.
    lateinit var deviceValidation: DeviceValidationManager
        private set

    fun initialize(application: Application) {
        deviceValidation = DeviceValidationManager(application)
    }
}
