// Stand-in for the camera code scanner (Google code scanner API): only the members the player calls.
// There is no camera here: a run or test shows the scanner a code with GmsBarcodeScanning.show.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScannerOptions private constructor(val formats: Set<Int>, val autoZoom: Boolean) {
    class Builder {
        private val formats = mutableSetOf<Int>()
        private var autoZoom = false

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply {
            formats += format
            formats += moreFormats.toList()
        }

        fun enableAutoZoom() = apply { autoZoom = true }

        fun build() = GmsBarcodeScannerOptions(formats.toSet(), autoZoom)
    }
}

class GmsBarcodeScanner internal constructor(private val options: GmsBarcodeScannerOptions) {
    /** Scans the code in front of the camera; no code, or one of another format, fails the scan. */
    fun startScan(): Task<Barcode> {
        // With no code shown the task fails; the real scanner cancels it when the user backs out.
        val shown = GmsBarcodeScanning.shown
            ?: return Task.failure(IllegalStateException("Scan cancelled"))
        if (shown.format !in options.formats) return Task.failure(IllegalStateException("Unsupported code"))
        return Task.success(shown)
    }
}

object GmsBarcodeScanning {
    @Volatile internal var shown: Barcode? = null

    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner(options)

    /** Puts a code in front of the camera (null takes it away). */
    fun show(text: String?, format: Int = Barcode.FORMAT_QR_CODE) {
        shown = text?.let { Barcode(it, format) }
    }
}
