package com.dorvotor.gtavi.ps5wallet

import android.app.Application

object WalletConnectManager {
    fun initialize(application: Application) = Unit
}
