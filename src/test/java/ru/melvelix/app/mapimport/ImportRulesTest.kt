package ru.melvelix.app.mapimport

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.melvelix.app.mapimport.geo.WebMercator

/** The rules under the import: Ozi's datum and projection maths, the tiler's zoom and tiles, Orux's calibration. */
class ImportRulesTest {
    /** An Ozi sheet on Pulkovo 1942, Gauss-Krüger zone 7 (1 m a pixel), tied by grid points or by WGS 84 corners. */
    private fun ozi(points: String) = listOf("OziExplorer Map Data File Version 2.2", "Лист", "C:\\maps\\sheet.png",
        "1 ,Map Code,", "Pulkovo 1942 (1),   WGS 84,   0.0000,   0.0000,WGS 84",
        "Map Projection,Transverse Mercator,PolyCal,No,AutoCalOnly,No,BSBUseWPX,No", points,
        "Projection Setup,0.000000000,39.000000000,1.000000000,7500000.00,0.00,,,,,,").joinToString("\r\n")

    private fun grid(n: Int, px: Int, py: Int, e: Int, no: Int) = "Point0$n,xy,$px,$py,in, deg,,,N,,,E, grid, 7,$e,$no,N"

    /** WGS 84 of the grid's corners and centre, worked out with PROJ (cs2cs, the datum's +towgs84 of GOST 51794-2001). */
    private val nw = doubleArrayOf(55.732208320, 37.406316256)
    private val ne = doubleArrayOf(55.732617137, 37.438139541)
    private val sw = doubleArrayOf(55.714251767, 37.407047658)
    private val se = doubleArrayOf(55.714660311, 37.438856356)
    private val centre = doubleArrayOf(55.723435421, 37.422589953)

    private fun assertPlaces(ref: GeoRef) {
        val out = DoubleArray(2)
        ref.toWgs(1000.0, 1000.0, out)
        assertArrayEquals(centre, out, 2e-6)
        ref.fromWgs(centre[0], centre[1], out)
        assertArrayEquals(doubleArrayOf(1000.0, 1000.0), out, 0.1)
    }

    @Test
    fun oziPulkovoGaussKrugerPutsAKnownPointWhereItBelongs() {
        val byGrid = OziMap.parse(ozi(listOf(grid(1, 0, 0, 7400000, 6180000), grid(2, 2000, 0, 7402000, 6180000),
            grid(3, 0, 2000, 7400000, 6178000)).joinToString("\n")))
        assertEquals("sheet.png", byGrid.imageName)
        assertPlaces(byGrid.geoRef())
        // MMPLL corners are WGS 84 (lon, lat): they go into Pulkovo before the projection.
        val corners = listOf(0 to 0 to nw, 2000 to 0 to ne, 2000 to 2000 to se, 0 to 2000 to sw).mapIndexed { i, (p, ll) ->
            "MMPXY,${i + 1},${p.first},${p.second}\nMMPLL,${i + 1},${ll[1]},${ll[0]}"
        }
        assertPlaces(OziMap.parse(ozi(corners.joinToString("\n"))).geoRef())
    }

    /** Plain lat/lon box over a raster; pixel rows spread evenly between north and south. */
    private class Box(val n: Double, val s: Double, val w: Double, val e: Double, val size: Int) : GeoRef {
        override fun toWgs(px: Double, py: Double, out: DoubleArray) {
            out[0] = n - py / size * (n - s); out[1] = w + px / size * (e - w)
        }
        override fun fromWgs(lat: Double, lon: Double, out: DoubleArray) {
            out[0] = (lon - w) / (e - w) * size; out[1] = (n - lat) / (n - s) * size
        }
    }

    @Test
    fun tilerChoosesTheNativeZoomAndBuildsThePyramidOverTheSheet() {
        // 10 m a pixel at 55° is zoom 13.13, rounded up past the 0.3 slack to 13.
        assertEquals(13, Tiler.nativeZoom(10.0, 55.0))
        // A 1024-px sheet over exactly the 4×4 tiles (2488..2491, 1296..1299) of zoom 12: its own resolution.
        val z = 12
        val box = Box(WebMercator.yToLat(1296 * 256.0, z), WebMercator.yToLat(1300 * 256.0, z),
            WebMercator.xToLon(2488 * 256.0, z), WebMercator.xToLon(2492 * 256.0, z), 1024)
        val raster = object : RasterSource {
            override val width = 1024
            override val height = 1024
            override fun read(x: Int, y: Int, w: Int, h: Int, out: IntArray) = out.fill(0xFF336699.toInt())
        }
        val tiles = HashMap<Triple<Int, Int, Int>, IntArray>()
        val sink = object : TileSink {
            override fun get(z: Int, x: Int, y: Int) = tiles[Triple(z, x, y)]
            override fun put(z: Int, x: Int, y: Int, argb: IntArray) { tiles[Triple(z, x, y)] = argb }
        }
        val tiler = Tiler(listOf(GeoRaster(raster, box)), sink)
        tiler.run()
        assertEquals(12 to 10, tiler.maxZoom to tiler.minZoom)
        assertEquals(mapOf(12 to 16, 11 to 4, 10 to 1), tiles.keys.groupingBy { it.first }.eachCount())
        assertEquals(21, tiler.tilesWritten)
        assertEquals(setOf(Triple(10, 622, 324)), tiles.keys.filter { it.first == 10 }.toSet())
        assertEquals(0xFF336699.toInt(), tiles.getValue(Triple(10, 622, 324))[128 * 256 + 128])
    }

    @Test
    fun oruxCalibrationPointWithoutCoordinatesIsTheImportsOwnError() {
        val xml = """<OruxTracker><MapCalibration layers="false" layerLevel="12">
            <MapChunks xMax="1" yMax="1" datum="WGS84" projection="Mercator" img_width="256"/>
            <CalibrationPoints><CalibrationPoint corner="TL" lat="" lon="38.67"/></CalibrationPoints>
            </MapCalibration></OruxTracker>"""
        val e = assertThrows(ImportException::class.java) { OruxMap.parse(xml.toByteArray()) }
        assertEquals("у слоя 12 точка привязки без координат", e.message)
    }
}
