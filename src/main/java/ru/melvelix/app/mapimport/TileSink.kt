package ru.melvelix.app.mapimport

/**
 * Tiler reads tiles it put at zoom z+1 back through get to build zoom z, so get must return what
 * put stored.
 */
interface TileSink {
    // Тайл как IntArray 256×256 пикселей 0xAARRGGBB либо null, если тайла нет.
    fun get(z: Int, x: Int, y: Int): IntArray?

    fun put(z: Int, x: Int, y: Int, argb: IntArray)
}
