package ru.melvelix.app.mapimport

/**
 * Привязка пикселей изображения к WGS84.
 * [out] — переиспользуемый буфер для результата.
 */
interface GeoRef {
    /** WGS84 (lat, lon) → пиксель (px, py). */
    fun fromWgs(lat: Double, lon: Double, out: DoubleArray)

    /** Пиксель (px, py) → WGS84 (lat, lon). */
    fun toWgs(px: Double, py: Double, out: DoubleArray)
}
