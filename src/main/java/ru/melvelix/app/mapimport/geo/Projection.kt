package ru.melvelix.app.mapimport.geo

/**
 * Проекция «пространство проекции ↔ градусы (lat, lon)».
 */
interface Projection {
    /** Широта/долгота в градусах → [0]=X, [1]=Y в координатах проекции. */
    fun forward(lat: Double, lon: Double, out: DoubleArray)

    /**
     * Inverse of forward: [0]=lat, [1]=lon in degrees.
     */
    fun inverse(x: Double, y: Double, out: DoubleArray)
}
