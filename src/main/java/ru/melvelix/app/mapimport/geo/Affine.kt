package ru.melvelix.app.mapimport.geo

import kotlin.math.abs

/**
 * Аффинное преобразование пиксель ↔ «мир» (метры проекции либо градусы) по
 * опорным точкам привязки. Две точки дают подобие (поворот/отражение/масштаб/сдвиг),
 * три и больше — полную аффинную модель.
 */
class Affine(
    val a: Double, val b: Double, val c: Double,
    val d: Double, val e: Double, val f: Double,
) {
    /**
     * Linear-part determinant; inverse() divides by it, so it is computed once here.
     */
    private val determinant = a * e - b * d

    init {
        // A zero determinant means the transform has no inverse. The threshold is absolute, so
        // degree-scale maps still pass: about 1e-5 per pixel on each axis gives a determinant near
        // 1e-10.
        require(abs(determinant) > 1e-18) { "точки привязки лежат на одной прямой" }
    }

    fun forward(px: Double, py: Double, out: DoubleArray) {
        out[0] = a * px + b * py + c
        out[1] = d * px + e * py + f
    }

    /**
     * Removes the shift first, then applies the inverse of the 2x2 part by Cramer's rule.
     */
    fun inverse(x: Double, y: Double, out: DoubleArray) {
        val rx = x - c
        val ry = y - f
        val det = determinant
        out[0] = (e * rx - b * ry) / det
        out[1] = (-d * rx + a * ry) / det
    }

    companion object {
        /** [pixel] точки в пикселях, [world] их координаты; [pixel][i] ↔ [world][i]. */
        fun fit(pixel: List<DoubleArray>, world: List<DoubleArray>): Affine {
            require(pixel.size == world.size) { "разное число точек" }
            require(pixel.size >= 2) { "нужно хотя бы две точки привязки" }
            // Two pairs fix a similarity's four unknowns exactly. Three or more pairs are fitted
            // in the least-squares sense.
            return if (pixel.size == 2) similarity(pixel, world) else leastSquares(pixel, world)
        }

        /** Подобие с отражением: вектор pixel[0]→pixel[1] переносится в world[0]→world[1]. */
        private fun similarity(pixel: List<DoubleArray>, world: List<DoubleArray>): Affine {
            val dpx = pixel[1][0] - pixel[0][0]
            val dpy = pixel[1][1] - pixel[0][1]
            val dwx = world[1][0] - world[0][0]
            val dwy = world[1][1] - world[0][1]
            val norm = dpx * dpx + dpy * dpy
            // Two coinciding pixel points leave the scale and angle undefined.
            require(norm > 0.0) { "две точки привязки совпадают" }
            val m00 = (dwx * dpx - dwy * dpy) / norm
            val m01 = (dwx * dpy + dwy * dpx) / norm
            // The matrix has the form [[p, q], [q, -p]], whose determinant is -(p²+q²) < 0, so
            // orientation always flips. Example: pixel (0,0)→(100,200) and (10,0)→(120,200) give
            // p=2, q=0, tx=100, ty=200, so pixel (0,5) maps to (100,190).
            val m10 = m01
            val m11 = -m00
            val tx = world[0][0] - m00 * pixel[0][0] - m01 * pixel[0][1]
            val ty = world[0][1] - m10 * pixel[0][0] - m11 * pixel[0][1]
            return Affine(m00, m01, tx, m10, m11, ty)
        }

        /** Метод наименьших квадратов по центрированным данным. */
        private fun leastSquares(pixel: List<DoubleArray>, world: List<DoubleArray>): Affine {
            // Центрируем обе стороны, чтобы большие смещения координат
            // не портили точность нормальных уравнений.
            val cx = pixel.sumOf { it[0] } / pixel.size
            val cy = pixel.sumOf { it[1] } / pixel.size
            val cu = world.sumOf { it[0] } / world.size
            val cv = world.sumOf { it[1] } / world.size
            // Нормальные уравнения 3x3: сумма row * row^T, правые части row * world.
            val a = Array(3) { DoubleArray(3) }
            val bu = DoubleArray(3)
            val bv = DoubleArray(3)
            for (i in pixel.indices) {
                // The third column fits the offset. With centred data it comes out near zero.
                // Three collinear points make the matrix singular, and solve() then throws.
                val row = doubleArrayOf(pixel[i][0] - cx, pixel[i][1] - cy, 1.0)
                val wu = world[i][0] - cu
                val wv = world[i][1] - cv
                for (r in 0..2) {
                    for (c in 0..2) a[r][c] += row[r] * row[c]
                    bu[r] += row[r] * wu
                    bv[r] += row[r] * wv
                }
            }
            // Both axes share one normal matrix. solve() copies its inputs, so `a` can be reused.
            val mu = solve(a, bu)
            val mv = solve(a, bv)
            // сдвиг u: cu + mu.z + mu.x(px - cx) + mu.y(py - cy) = px coef + (cu - mu.x cx - mu.y cy + mu.z)
            val m00 = mu[0]; val m01 = mu[1]; val tx = mu[2] + cu - m00 * cx - m01 * cy
            val m10 = mv[0]; val m11 = mv[1]; val ty = mv[2] + cv - cx * m10 - cy * m11
            return Affine(m00, m01, tx, m10, m11, ty)
        }

    }
}
