// Stand-in for the camera code scanner (Google code scanner API): only the members the player calls.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?, val format: Int) {
    companion object {
        const val FORMAT_QR_CODE = 256
        const val FORMAT_DATA_MATRIX = 16
    }
}
