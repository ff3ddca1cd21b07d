package com.dorvotor.bishikiwallet

class BitcoinClientSelectUtxosSortedByDescending1<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = java.lang.Long.compare((b as SpendableUtxo).valueSats, (a as SpendableUtxo).valueSats)
}
