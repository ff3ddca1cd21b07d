package com.dorvotor.bishikiwallet

class BitcoinClientAddressHistorySortedByDescending1<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = java.lang.Long.compare((b as BitcoinHistoryEntry).timestamp, (a as BitcoinHistoryEntry).timestamp)
}
