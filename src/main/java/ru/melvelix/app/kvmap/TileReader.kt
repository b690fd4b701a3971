package ru.melvelix.app.kvmap

/**
 * Источник растровых тайлов. [tile] — байты тайла или null, если его нет. Реализации приводят
 * свой формат к общим осям сами (в [MbtilesReader] y флипается, в [SqlitedbReader] переводится
 * только зум-ось).
 */
interface TileReader : AutoCloseable {
    /**
     * Zoom uses the shared axis, and y is counted from the north edge in every implementation.
     */
    fun tile(z: Int, x: Int, y: Int): ByteArray?
    val zoomMin: Int
    val zoomMax: Int
    // Охват покрытия, градусы
    val north: Double
    val south: Double
    val west: Double
    val east: Double
}
