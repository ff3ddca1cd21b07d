/*
 * Draws an address as a "bitcoin:" QR code. ZXing builds the module matrix, each dark module
 * becomes a one-unit square in a single SVG path on a white background, and the SVG text is
 * returned Base64-encoded as a data URL.
 */
package com.dorvotor.bishikiwallet

import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * The address as a "bitcoin:" QR code, drawn as an SVG data URL the page can show directly.
 */
internal fun bitcoinAddressQrDataUrl(address: String): String {
    // A width and height of 0 ask ZXing for its smallest output, one matrix cell per module.
    val matrix = QRCodeWriter().encode("bitcoin:$address", BarcodeFormat.QR_CODE, 0, 0)
    val svg = StringBuilder()
        .append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"-4 -4 ")
        .append(matrix.width + 8).append(' ').append(matrix.height + 8)
        .append("\" shape-rendering=\"crispEdges\"><rect x=\"-4\" y=\"-4\" width=\"100%\" height=\"100%\" fill=\"#fff\"/><path fill=\"#000\" d=\"")
    for (y in 0 until matrix.height) {
        for (x in 0 until matrix.width) {
            if (matrix.get(x, y)) svg.append("M").append(x).append(' ').append(y).append("h1v1h-1z")
        }
    }
    svg.append("\"/></svg>")
    return "data:image/svg+xml;base64," +
        Base64.encodeToString(svg.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
}
