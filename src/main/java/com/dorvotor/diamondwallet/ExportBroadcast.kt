/*
 * Holds the hash of a broadcast transaction as a single-field value.
 */
package com.dorvotor.diamondwallet

data class ExportBroadcast(val transactionHash: String)
