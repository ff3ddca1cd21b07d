package com.dorvotor.bishikiwallet

/**
 * On-chain status of a transfer's expected output: PENDING until it is confirmed or fails.
 */
enum class TransferStatus { PENDING, CONFIRMED, FAILED }
