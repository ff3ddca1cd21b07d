/*
 * Bridges a biometric prompt to caller lambdas: success or error first clears the activity's
 * authenticationRunning flag, then calls onSuccess, or onError with the error text.
 */
package com.dorvotor.bishikiwallet

import androidx.biometric.BiometricPrompt

internal class BitcoinAuthenticationCallback(
    private val activity: BitcoinWalletActivity,
    private val onSuccess: () -> Unit,
    private val onError: (String) -> Unit,
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        activity.authenticationRunning = false
        onSuccess()
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        activity.authenticationRunning = false
        onError(errString.toString())
    }
}
