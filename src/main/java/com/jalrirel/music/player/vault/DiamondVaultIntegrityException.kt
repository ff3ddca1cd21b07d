/*
 * Exception for a vault integrity failure, carrying only a message.
 */
package com.jalrirel.music.player.vault

class DiamondVaultIntegrityException(
    message: String
) : Exception(message)
