/*
 * Exception for a failure while setting up the vault, optionally carrying its cause.
 */
package com.jalrirel.music.player.vault

class DiamondVaultInitializationException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
