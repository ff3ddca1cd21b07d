/*
 * Chosen inputs and their fee estimate; the input total throws ArithmeticException on Long
 * overflow.
 */
package com.dorvotor.bishikiwallet

internal data class SelectedSpend(
    val utxos: List<SpendableUtxo>,
    val estimatedFeeSats: Long,
) {
    val totalInputSats: Long
        get() = utxos.fold(0L) { total, utxo -> Math.addExact(total, utxo.valueSats) }
}
