package com.dorvotor.diamondwallet

import androidx.fragment.app.FragmentActivity

class EthereumWalletActivity : FragmentActivity() {
    @Volatile internal var authenticationRunning = false
}
