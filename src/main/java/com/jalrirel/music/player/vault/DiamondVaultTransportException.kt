/*
 * An Exception subclass that carries only a message and no cause.
 */
package com.jalrirel.music.player.vault

class DiamondVaultTransportException(
    message: String
) : Exception(message)
