/*
 * Decodes JPG, PNG or WebP through Android's BitmapRegionDecoder, so each read decodes only the
 * requested rectangle into ARGB ints.
 */
package ru.melvelix.app.mapimport

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.os.Build
import java.io.File

/** JPG/PNG/WebP через [BitmapRegionDecoder]: подгружает лишь нужную область. */
class BitmapRaster(file: File) : RasterSource {
    private val decoder: BitmapRegionDecoder =
        (runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                BitmapRegionDecoder.newInstance(file.path)
            } else {
                @Suppress("DEPRECATION")
                BitmapRegionDecoder.newInstance(file.path, false)
            }
        }.getOrNull() ?: throw ImportException("картинку «${file.name}» не удалось открыть"))

    override val width = decoder.width
    override val height = decoder.height
    private val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }

    override fun read(x: Int, y: Int, w: Int, h: Int, out: IntArray) {
        // Rect's right and bottom edges are exclusive, so this decodes exactly w by h pixels
        // starting at (x, y).
        val bmp = decoder.decodeRegion(Rect(x, y, x + w, y + h), opts)
            ?: throw ImportException("не удалось прочитать кусок картинки")
        try {
            // Rows land in out row-major with stride w, starting at index 0, which is the same
            // layout BmpRaster.read fills.
            bmp.getPixels(out, 0, w, 0, 0, w, h)
        } finally {
            // Done in finally so each region's pixel memory is released even if copying throws.
            bmp.recycle()
        }
    }

    override fun close() = decoder.recycle()
}
