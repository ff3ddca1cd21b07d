/*
 * Single-method callback receiving a Context and Web3LoginResult, usable as a lambda.
 */
package com.dorvotor.trustwalletfi

import android.content.Context

fun interface Web3LoginHandler {
    fun onWeb3LoginResult(context: Context, result: Web3LoginResult): Boolean
}
