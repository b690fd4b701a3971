/*
 * Reads up to the first 12 bytes of a file and picks a RasterSource by signature. BMP goes to
 * BmpRaster, and JPEG, PNG and WebP go to BitmapRaster. GIF, TIFF, OZF and unrecognised files end
 * in an ImportException whose message says what to resave the picture as.
 */
package ru.melvelix.app.mapimport

import java.io.File
import java.io.FileInputStream

/** Определяет формат файла по содержимому и открывает соответствующий декодер. */
fun openRaster(file: File): RasterSource {
    val head = ByteArray(12)
    // The stream is closed right after reading. n is the count actually read, or -1 for an empty
    // file, so every n check below fails and the extension fallback decides.
    val n = FileInputStream(file).use { it.read(head) }
    // True only when at least s.length bytes were read and they match s byte for byte.
    fun sig(s: String) = n >= s.length && head.copyOf(s.length).contentEquals(s.toByteArray())

    return when {
        n >= 2 && head[0].toInt() == 0x42 && head[1].toInt() == 0x4D -> BmpRaster(file) // "BM"
        n >= 3 && (head[0].toInt() and 0xff) == 0xFF && (head[1].toInt() and 0xff) == 0xD8 ->
            BitmapRaster(file) // JPEG
        n >= 4 && (head[0].toInt() and 0xff) == 0x89 && head[1].toInt() == 0x50 -> BitmapRaster(file) // PNG
        n >= 12 && sig("RIFF") && head.copyOfRange(8, 12).contentEquals("WEBP".toByteArray()) ->
            BitmapRaster(file)
        // Распространённые, но не поддерживаемые форматы — говорим понятно, как исправить.
        n >= 4 && (sig("GIF")) -> throw ImportException(
            "«${file.name}» в GIF — пересохраните в PNG",
        )
        n >= 4 && (sig("II") || sig("MM")) -> throw ImportException(
            "«${file.name}» в TIFF — пересохраните в JPG или PNG",
        )
        else -> {
            val name = file.name.lowercase()
            // Without a known signature, only the file name's extension separates OZF from other
            // unsupported files.
            when {
                name.endsWith(".ozf2") || name.endsWith(".ozf3") || name.endsWith(".ozf4") ->
                    throw ImportException(
                        "«${file.name}» упакован в формат OZF — нужна исходная картинка JPG, PNG или BMP",
                    )
                else -> throw ImportException(
                    "формат картинки «${file.name}» не поддерживается — нужен JPG, PNG, WebP или BMP",
                )
            }
        }
    }
}
