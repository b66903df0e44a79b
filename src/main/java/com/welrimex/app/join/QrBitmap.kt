/*
 * Turns text into a square QR bitmap. zxing first encodes the text into a bit matrix with medium
 * error correction and a one-module margin. Each set cell then becomes a black pixel and each
 * clear cell a white one. Any exception returns null.
 */
package com.welrimex.app.join

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * A code rendered as a black-on-white QR bitmap via zxing's MultiFormatWriter.
 */
object QrBitmap {
    fun render(text: String, sizePx: Int = 720): Bitmap? = try {
        val matrix = MultiFormatWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1
            )
        )
        val w = matrix.width
        val h = matrix.height
        // One ARGB int per pixel in row-major order, so cell (x, y) goes at index y * w + x, which
        // matches the stride w passed to setPixels.
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                pixels[row + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(pixels, 0, w, 0, 0, w, h) }
    } catch (e: Throwable) {
        // Any failure while encoding or drawing yields no bitmap.
        null
    }
}
