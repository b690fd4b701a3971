/*
 * Converts pixel coordinates of a source image to geographic coordinates and back through one
 * homography. The homography is fitted from the image's pixel corners to four supplied points, and
 * the axis order is swapped because the homography takes longitude first.
 */
package ru.melvelix.app.mapimport

import ru.melvelix.app.mapimport.geo.Homography

class QuadRef(private val h: Homography) : GeoRef {
    /**
     * toWgs writes into this one shared buffer, so calls on one instance must not overlap across
     * threads.
     */
    private val scratch = DoubleArray(2)

    override fun toWgs(px: Double, py: Double, out: DoubleArray) {
        h.forward(px, py, scratch)
        out[0] = scratch[1]
        out[1] = scratch[0]
    }

    override fun fromWgs(lat: Double, lon: Double, out: DoubleArray) {
        h.inverse(lon, lat, out)
    }

    companion object {
        // Строит QuadRef по четырём углам, расставленным по исходному изображению
        // (левый нижний → правый нижний → правый верхний → левый верхний).
        fun of(corners: List<DoubleArray>, width: Int, height: Int): QuadRef {
            val w = width.toDouble()
            val h = height.toDouble()
            val src = listOf(
                doubleArrayOf(0.0, h),
                doubleArrayOf(w, h),
                doubleArrayOf(w, 0.0),
                doubleArrayOf(0.0, 0.0),
            )
            return QuadRef(Homography.fromCorners(src, corners))
        }
    }
}
