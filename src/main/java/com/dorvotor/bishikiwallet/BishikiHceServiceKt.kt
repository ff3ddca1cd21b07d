@file:JvmName("BishikiHceServiceKt")

package com.dorvotor.bishikiwallet

internal val OK = byteArrayOf(0x90.toByte(), 0x00)

internal val FAIL = byteArrayOf(0x6f.toByte(), 0x00)
