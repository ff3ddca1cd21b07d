package com.dorvotor.bishikiwallet

/**
 * Lifecycle of an outgoing transfer: PENDING until it is confirmed or fails.
 */
enum class TransferStatus { PENDING, CONFIRMED, FAILED }
