package ru.melvelix.app.sentinel

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** Spectral's normalised difference on Sentinel-2 L2A digital numbers (ρ = DN · 0.0001 − 0.1), and the SCL rules. */
class SpectralTest {
    private val band = Stac.Band("b.tif", 0.0001, -0.1)
    private fun dn(rho: Double) = Math.round((rho + 0.1) / 0.0001).toInt()

    @Test
    fun indexValuesForKnownReflectances() {
        val nir = intArrayOf(dn(0.42), dn(0.22), dn(0.30), 0, dn(0.42), dn(0.01), dn(0.42))
        val red = intArrayOf(dn(0.04), dn(0.16), dn(0.30), dn(0.04), dn(-0.01), dn(0.005), dn(0.04))
        val mask = BooleanArray(7) { it == 6 }
        val v = Spectral.normDiff(nir, band, red, band, mask)
        // Crop 0.826, bare soil 0.158, equal bands 0; nodata, a sum under 0.02 and a masked pixel give NaN; a
        // negative reflectance counts as 0.
        assertArrayEquals(floatArrayOf(0.8261f, 0.1579f, 0f, Float.NaN, 1f, Float.NaN, Float.NaN), v, 1e-4f)

        // SCL: nodata, cloud shadow, water, snow and clouds are masked; clouds (3, 8, 9, 10) counted among valid pixels.
        val scl = intArrayOf(0, 4, 5, 3, 6, 9, 11, 4)
        assertArrayEquals(booleanArrayOf(true, false, false, true, true, true, true, false), Spectral.sclMask(scl))
        assertEquals(2.0 / 7, Spectral.badShare(scl), 1e-9)
        assertEquals(1.0, Spectral.badShare(intArrayOf(0, 0)), 0.0)
    }
}
