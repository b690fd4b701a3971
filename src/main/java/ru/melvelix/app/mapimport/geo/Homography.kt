/*
 * Maps pixel coordinates to projection coordinates with a projective 3x3 matrix fitted to exactly
 * four corner pairs. The inverse matrix is computed once at construction, so forward and inverse
 * are each a single division step.
 */
package ru.melvelix.app.mapimport.geo

import kotlin.math.abs

/**
 * Гомография 3x3 пиксель → мировые координаты проекции,
 * построенная по ровно четырём точкам углов.
 */
class Homography private constructor(
    private val h: DoubleArray,
    private val hInverse: DoubleArray,
) {
    fun forward(px: Double, py: Double, out: DoubleArray) = apply(h, px, py, out)

    fun inverse(x: Double, y: Double, out: DoubleArray) = apply(hInverse, x, y, out)

    private fun apply(m: DoubleArray, x: Double, y: Double, out: DoubleArray) {
        // d is zero for points on the line that the matrix sends to infinity; the division then
        // yields infinity or NaN.
        val d = m[6] * x + m[7] * y + m[8]
        out[0] = (m[0] * x + m[1] * y + m[2]) / d
        out[1] = (m[3] * x + m[4] * y + m[5]) / d
    }

    companion object {
        /** Четыре угла изображения (px) и их мировые координаты; [src][i] ↔ [dst][i]. */
        fun fromCorners(src: List<DoubleArray>, dst: List<DoubleArray>): Homography {
            require(src.size == 4 && dst.size == 4) { "нужно ровно четыре угла" }
            // The ninth entry is fixed to 1. That leaves eight unknowns, with two equations per
            // corner, which gives an 8x8 system solved by solve().
            val a = Array(8) { DoubleArray(8) }
            val b = DoubleArray(8)
            for (i in 0 until 4) {
                val x = src[i][0]
                val y = src[i][1]
                val u = dst[i][0]
                val v = dst[i][1]
                // Строка для u:   x*a + y*b + c - u*g*x - u*h*y = u
                a[i * 2] = doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y)
                b[i * 2] = u
                // Строка для v:   d*x + e*y + f - v*g*x - v*h*y = v
                a[i * 2 + 1] = doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y)
                b[i * 2 + 1] = v
            }
            val s = solve(a, b)
            // The solved values are laid out row-major, followed by the fixed 1.
            val h = doubleArrayOf(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], 1.0)
            return Homography(h, invert3(h))
        }

        private fun invert3(m: DoubleArray): DoubleArray {
            val a = m[0]; val b = m[1]; val c = m[2]
            val d = m[3]; val e = m[4]; val f = m[5]
            val g = m[6]; val hh = m[7]; val i = m[8]
            val a0 = e * i - f * hh
            val a1 = c * hh - b * i
            val a2 = b * f - c * e
            // The determinant is expanded by cofactors along the first row.
            val det = a * a0 - (d * i - f * g) * b + c * (d * hh - e * g)
            require(abs(det) > 1e-18) { "четырёхугольник вырожден" }
            // The adjugate divided by the determinant is the inverse. Any overall scale of it
            // would act the same, since apply divides by the third component.
            return doubleArrayOf(
                a0 / det, a1 / det, a2 / det,
                (f * g - d * i) / det, (a * i - c * g) / det, (c * d - a * f) / det,
                (d * hh - e * g) / det, (b * g - a * hh) / det, (a * e - b * d) / det,
            )
        }
    }
}
