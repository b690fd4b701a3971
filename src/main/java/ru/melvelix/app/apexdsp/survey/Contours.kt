package ru.melvelix.app.apexdsp.survey

import kotlin.math.abs

/** Isolines of a row-major grid by marching squares, in grid-cell units (callers add 0.5 for cell centres). */
object Contours {
    class Seg(val x1: Float, val y1: Float, val x2: Float, val y2: Float)

    /** [n] levels spread evenly from [lo] to [hi], both included. */
    fun levels(n: Int = 6, lo: Float = 0.2f, hi: Float = 0.9f): FloatArray =
        FloatArray(n) { i -> if (n == 1) lo else lo + (hi - lo) * i / (n - 1) }

    /** Segments where [grid] ([nx] × [ny], index iy·nx + ix) crosses [level]; the cases of SurveyField.isolines. */
    fun trace(grid: FloatArray, nx: Int, ny: Int, level: Float): List<Seg> {
        val out = ArrayList<Seg>()
        fun v(ix: Int, iy: Int) = grid[iy * nx + ix]
        fun near(a: Float, b: Float) = if (abs(b - a) < 1e-6f) 0.5f else (level - a) / (b - a)
        for (iy in 0 until ny - 1) for (ix in 0 until nx - 1) {
            val v00 = v(ix, iy); val v10 = v(ix + 1, iy)
            val v11 = v(ix + 1, iy + 1); val v01 = v(ix, iy + 1)
            var c = 0
            if (v00 > level) c = c or 8
            if (v10 > level) c = c or 4
            if (v11 > level) c = c or 2
            if (v01 > level) c = c or 1
            if (c == 0 || c == 15) continue
            val bx = ix + near(v00, v10); val by = iy.toFloat()
            val rx = ix + 1f; val ry = iy + near(v10, v11)
            val tx = ix + near(v01, v11); val ty = iy + 1f
            val lx = ix.toFloat(); val ly = iy + near(v00, v01)
            when (c) {
                1, 14 -> out.add(Seg(lx, ly, tx, ty))
                2, 13 -> out.add(Seg(tx, ty, rx, ry))
                3, 12 -> out.add(Seg(lx, ly, rx, ry))
                4, 11 -> out.add(Seg(bx, by, rx, ry))
                6, 9 -> out.add(Seg(bx, by, tx, ty))
                7, 8 -> out.add(Seg(bx, by, lx, ly))
                5 -> { out.add(Seg(bx, by, lx, ly)); out.add(Seg(tx, ty, rx, ry)) }
                10 -> { out.add(Seg(bx, by, rx, ry)); out.add(Seg(lx, ly, tx, ty)) }
            }
        }
        return out
    }
}
