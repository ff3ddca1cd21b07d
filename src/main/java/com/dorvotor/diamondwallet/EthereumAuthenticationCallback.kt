/*
 * Relays a biometric prompt's result to the wallet activity. On success or error it clears the
 * activity's authenticationRunning flag, then calls the matching callback, with error text passed
 * on as a String.
 */
package com.dorvotor.diamondwallet

import androidx.biometric.BiometricPrompt

class EthereumAuthenticationCallback internal constructor(
    private val activity: EthereumWalletActivity,
    private val onSuccess: () -> Unit,
    private val onError: (String) -> Unit
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // The flag is reset before onSuccess runs, so the callback already sees it cleared.
        activity.authenticationRunning = false
        onSuccess()
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        activity.authenticationRunning = false
        onError(errString.toString())
    }
}
