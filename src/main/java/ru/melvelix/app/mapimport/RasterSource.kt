package ru.melvelix.app.mapimport

import java.io.IOException

interface RasterSource : AutoCloseable {
    val width: Int
    val height: Int

    // Заполняет out прямоугольником [x..x+w) × [y..y+h) в пикселях 0xAARRGGBB.
    @Throws(IOException::class, ImportException::class)
    fun read(x: Int, y: Int, w: Int, h: Int, out: IntArray)

    /**
     * Does nothing by default, so sources holding no resources need not override it.
     */
    override fun close() {}
}
