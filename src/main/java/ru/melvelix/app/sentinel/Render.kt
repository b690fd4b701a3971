/*
 * Turns band reads from the scene list into ARGB pixel arrays. Index products read two bands plus
 * SCL through Mosaic and take a normalized difference masked by SCL. That result is coloured
 * either on the product's lo..hi scale or as a local anomaly scaled by the caller's sigma, which
 * localSigma can supply. Tiles in local mode are rendered with a margin and then cropped.
 * Non-index products go to false-colour or true-colour compositing.
 */
package ru.melvelix.app.sentinel

import kotlin.math.pow
import kotlin.math.roundToInt

/** От значений индекса — к пикселям. Два режима: абсолютная шкала индекса
 *  или локальная аномалия относительно окрестности BG_METERS. */
object Render {

    /**
     * With 10 m per pixel, radiusFor gives 150/10 = 15 px. With 100 m per pixel, 1.5 rounds to 2.
     */
    private const val BG_METERS = 150.0
    /**
     * The same floor goes to residual, residualSigma and colorLocal, so the measured sigma and the
     * colouring agree.
     */
    private const val VEG_FLOOR = 0.35f

    /** Радиус окрестности BG_METERS в пикселях, в пределах 2..40. */
    fun radiusFor(t: Target): Int =
        (BG_METERS / t.metersPerPixel).roundToInt().coerceIn(2, 40)

    /** Сырой индекс по сценам с маской SCL. */
    fun index(scenes: List<Stac.Scene>, p: Product, t: Target): FloatArray {
        val s0 = scenes.first()
        val a = Mosaic.read(scenes, p.a, t); val b = Mosaic.read(scenes, p.b, t)
        val scl = Mosaic.read(scenes, "scl", t)
        // Scale and offset come only from the first scene's band metadata. An empty list throws at
        // first().
        return Spectral.normDiff(a, s0.bands.getValue(p.a), b, s0.bands.getValue(p.b), Spectral.sclMask(scl))
    }

    /** Сигма локальной аномалии; для не-индексных продуктов — постоянная 0.05. */
    fun localSigma(scenes: List<Stac.Scene>, p: Product, t: Target): Float {
        if (!p.isIndex) return 0.05f
        val idx = index(scenes, p, t)
        return Spectral.residualSigma(idx, Spectral.residual(idx, t.w, t.h, radiusFor(t), VEG_FLOOR), VEG_FLOOR)
    }

    /** Локальная аномалия считается с полями radiusFor вокруг тайла,
     *  а затем обрезается до тайла. Абсолютный режим и RGB берут строго тайл. */
    fun tile(spec: LayerSpec, z: Int, x: Int, y: Int, size: Int = 256): IntArray {
        val tile = Target.xyz(z, x, y, size)
        // The margin applies only in local anomaly mode, where edge pixels need neighbours outside
        // the tile.
        val mantle = if (spec.product.isIndex && spec.local) radiusFor(tile) else 0
        val t = Target.xyz(z, x, y, size, mantle)
        val full = pixels(spec, t)
        if (mantle == 0) return full
        val out = IntArray(size * size)
        for (ty in 0 until size)
            // Each row skips mantle rows and mantle columns of the padded image. For mantle 15,
            // row 0 starts at 15*t.w+15.
            System.arraycopy(full, (ty + mantle) * t.w + mantle, out, ty * size, size)
        return out
    }

    /** Пиксели слоя на произвольном target (тайл или снимок). */
    fun pixels(spec: LayerSpec, t: Target): IntArray {
        val p = spec.product
        return if (p.isIndex) {
            val idx = index(spec.scenes, p, t)
            if (spec.local)
                Spectral.colorLocal(idx, t.w, t.h, radiusFor(t), VEG_FLOOR, spec.sigma)
            else Spectral.colorAbsolute(idx, p.lo, p.hi)
        } else if (p == Product.FALSE_COLOR) falseColor(spec.scenes, t)
        else trueColor(spec.scenes, t)
    }

    /** NIR/red/green → R/G/B. */
    private fun falseColor(scenes: List<Stac.Scene>, t: Target): IntArray {
        val s0 = scenes.first()
        val nir = Mosaic.read(scenes, "nir", t)
        val r = Mosaic.read(scenes, "red", t); val g = Mosaic.read(scenes, "green", t)
        val nirB = s0.bands.getValue("nir"); val rB = s0.bands.getValue("red"); val gB = s0.bands.getValue("green")
        fun ch(i: Int, band: Stac.Band, s: Double): Int {
            val v = (i * band.scale + band.offset).coerceAtLeast(0.0)
            // Reflectance is clamped at 0, divided by the saturation level and gamma-lifted. For
            // v=0.09 and s=0.18: 0.5^0.8·255 ≈ 146.
            return ((v / s).coerceIn(0.0, 1.0).pow(0.8) * 255).roundToInt()
        }
        // A pixel that is zero in all three bands becomes 0, which is fully transparent.
        return IntArray(nir.size) { i ->
            if (nir[i] == 0 && r[i] == 0 && g[i] == 0) 0
            else (0xFF shl 24) or (ch(nir[i], nirB, 0.45) shl 16) or
                    (ch(r[i], rB, 0.18) shl 8) or ch(g[i], gB, 0.18)
        }
    }

    private fun trueColor(scenes: List<Stac.Scene>, t: Target): IntArray {
        val vis = Mosaic.read(scenes, "visual", t)
        val n = t.w * t.h
        // The visual band is read as three interleaved values per pixel. A short read yields an
        // all-transparent image.
        if (vis.size < n * 3) return IntArray(n)
        return IntArray(n) { j ->
            val r = vis[j * 3]; val gg = vis[j * 3 + 1]; val b = vis[j * 3 + 2]
            if (r == 0 && gg == 0 && b == 0) 0 else (0xFF shl 24) or (r shl 16) or (gg shl 8) or b
        }
    }
}
