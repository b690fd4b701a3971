package ru.melvelix.app.mapimport

import kotlin.math.cos
import kotlin.math.sin

/**
 * Привязка наложения с поворотом (KML rotation). Строится вокруг центра
 * на эквидистантной плоскости lon·cos(lat0), lat; поворот — в этой плоскости.
 */
class LatLonBoxRef(
    private val north: Double,
    private val south: Double,
    private val east: Double,
    private val west: Double,
    rotationDeg: Double,
    private val width: Int,
    private val height: Int,
) : GeoRef {
    private val latC = (north + south) / 2.0
    private val lonC = (east + west) / 2.0
    /**
     * k shrinks longitude degrees to the length of latitude degrees at the centre. At latC = 60, k
     * = 0.5, so 2° of longitude spans 1 unit.
     */
    private val k = cos(Math.toRadians(latC))
    private val cr = cos(Math.toRadians(rotationDeg))
    private val sr = sin(Math.toRadians(rotationDeg))

    override fun toWgs(px: Double, py: Double, out: DoubleArray) {
        // Точка до поворота, в градусах от центра, на плоскости (dx=x, dy=y).
        val x0 = west + px / width * (east - west)
        val y0 = north - py / height * (north - south)
        val dx = (x0 - lonC) * k
        val dy = y0 - latC
        // A positive angle turns the point counter-clockwise, with x pointing east and y pointing
        // north.
        val xr = dx * cr - dy * sr
        val yr = dx * sr + dy * cr
        out[0] = latC + yr
        out[1] = lonC + xr / k
    }

    override fun fromWgs(lat: Double, lon: Double, out: DoubleArray) {
        val dx = (lon - lonC) * k
        val dy = lat - latC
        // This is the transposed rotation, so fromWgs exactly undoes the turn made in toWgs.
        val xr = dx * cr + dy * sr
        val yr = -dx * sr + dy * cr
        val x0 = lonC + xr / k
        val y0 = latC + yr
        out[0] = (x0 - west) / (east - west) * width
        out[1] = (north - y0) / (north - south) * height
    }
}
