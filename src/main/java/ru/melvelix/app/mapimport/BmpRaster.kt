/*
 * Parses the BMP header once in init, then serves each read by seeking straight to each requested
 * row, so only one row buffer and the 256-entry palette stay in memory. 8-bit pixels go through
 * the palette, and 24- and 32-bit pixels are rebuilt from BGR(A) bytes into opaque ARGB. The file
 * stays open between reads until close.
 */
package ru.melvelix.app.mapimport

import java.io.File
import java.io.RandomAccessFile
import kotlin.math.abs

/**
 * Декодер BMP (без сжатия, 8/24/32 бит) с чтением по строкам из файла —
 * без загрузки всего изображения в память.
 * Дополнительной памяти нужно не более строки и палитры.
 */
class BmpRaster(file: File) : RasterSource {
    private val raf = RandomAccessFile(file, "r")
    private val dataOffset: Long
    override val width: Int
    override val height: Int
    private val bottomUp: Boolean
    private val bpp: Int
    private val stride: Int
    private val palette: IntArray // для 8 бит (argb)

    init {
        try {
        val h = ByteArray(54)
        // Assumes a 54-byte header: the 14-byte file header plus the first 40 bytes of the info
        // header.
        raf.readFully(h)
        if (h[0].toInt() != 0x42 || h[1].toInt() != 0x4D) throw ImportException("это не BMP")
        dataOffset = le32(h, 10).toLong()
        val headerSize = le32(h, 14)
        width = le32(h, 18)
        val hRaw = le32(h, 22)
        // A positive stored height means the bottom row is stored first, and a negative one means
        // the top row is stored first.
        bottomUp = hRaw > 0
        height = abs(hRaw)
        bpp = le16(h, 28)
        val compression = le32(h, 30)
        // Only uncompressed data passes, except compression 3, which is accepted only together
        // with 32 bits per pixel.
        if (compression != 0 && !(compression == 3 && bpp == 32)) {
            throw ImportException("сжатый BMP не поддерживается — пересохраните картинку в JPG или PNG")
        }
        if (bpp != 8 && bpp != 24 && bpp != 32) {
            throw ImportException("BMP с $bpp битами на пиксель не поддерживается")
        }
        if (width <= 0 || height <= 0) {
            throw ImportException("BMP с неверными размерами ${width}×$hRaw")
        }
        // Computed in Long so a huge width cannot overflow. Width 3 at 24 bits gives (72 + 31) /
        // 32 = 3 words, so each row is 12 bytes.
        val strideLong = ((width.toLong() * bpp + 31) / 32) * 4
        if (strideLong > Int.MAX_VALUE) {
            throw ImportException("BMP слишком широкий — пересохраните картинку в JPG или PNG")
        }
        stride = strideLong.toInt()

        palette = if (bpp == 8) {
            var colors = le32(h, 46)
            if (colors == 0) colors = 256
            if (colors < 0 || colors > 256) {
                throw ImportException("BMP с неверной палитрой ($colors цветов)")
            }
            val pal = ByteArray(colors * 4)
            // The palette follows the info header, whose size is read from the file rather than
            // assumed.
            raf.seek(headerSize + 14L)
            raf.readFully(pal)
            // Индекс пикселя — байт, поэтому палитра всегда на 256 цветов; недостающие — чёрные.
            IntArray(256) { i ->
                if (i < colors) {
                    val b = pal[i * 4].uint(); val g = pal[i * 4 + 1].uint(); val r = pal[i * 4 + 2].uint()
                    (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                } else {
                    0xFF shl 24
                }
            }
        } else IntArray(0)
        } catch (e: Throwable) {
            // Closing here stops a failed constructor from leaking the open handle, and the
            // original error is then rethrown.
            runCatching { raf.close() }
            throw e
        }
    }

    override fun read(x: Int, y: Int, w: Int, h: Int, out: IntArray) {
        val bytesPerPx = bpp / 8
        val row = ByteArray(w * bytesPerPx)
        for (r in 0 until h) {
            // Bottom-up files flip the row order: with height 100, requested row 0 is stored row
            // 99.
            val srcY = if (bottomUp) height - 1 - (y + r) else y + r
            // x becomes a byte offset within the row, so only the w requested pixels are read.
            raf.seek(dataOffset + srcY.toLong() * stride + x.toLong() * bytesPerPx)
            raf.readFully(row)
            val base = r * w
            for (i in 0 until w) {
                out[base + i] = when (bpp) {
                    8 -> palette[row[i].uint()]
                    else -> {
                        val o = i * bytesPerPx
                        val b = row[o].uint(); val g = row[o + 1].uint(); val red = row[o + 2].uint()
                        (0xFF shl 24) or (red shl 16) or (g shl 8) or b // BGR(A) → ARGB
                    }
                }
            }
        }
    }

    override fun close() { runCatching { raf.close() } }

    private fun Byte.uint() = toInt() and 0xFF
    private fun le16(b: ByteArray, o: Int) = (b[o].uint()) or (b[o + 1].uint() shl 8)
    private fun le32(b: ByteArray, o: Int) =
        b[o].uint() or (b[o + 1].uint() shl 8) or (b[o + 2].uint() shl 16) or (b[o + 3].uint() shl 24)
}
