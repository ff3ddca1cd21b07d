package com.dorvotor.gtavi.ps5wallet

import androidx.fragment.app.FragmentActivity

class WalletConnectActivity : FragmentActivity()
