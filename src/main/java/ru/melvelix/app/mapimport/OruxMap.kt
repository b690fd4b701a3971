/*
 * Parses an OruxMaps XML calibration file into an OruxMap, with one Layer per zoom level sorted by
 * zoom. The companion's parse reads the bytes with DOM and gathers every MapCalibration element at
 * any depth. It takes the map name from the first root calibration and builds each layer from its
 * MapChunks and its bounds. Each Layer then uses WebMercator to work out its origin tile and
 * whether it lines up with the 256 px tile grid. Any input that cannot be used ends in an
 * ImportException.
 */
package ru.melvelix.app.mapimport

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import kotlin.math.round
import org.w3c.dom.Element
import ru.melvelix.app.mapimport.geo.WebMercator

/**
 * Описание карты OruxMaps: имя карты и её слои.
 *
 * Слои берутся из узлов `MapCalibration` с `layers="false"`; имя — из `MapName`
 * узла `MapCalibration` с `layers="true"`. Границы слоя читаются из `MapBounds`,
 * а если их там нет — из точек `CalibrationPoint` с углами `TL` и `BR`.
 */
class OruxMap(
    val name: String,
    /** слои, в порядке возрастания зума */
    val layers: List<Layer>,
) {
    /**
     * One zoom level: its chunk grid, its chunk size, its projection and datum strings, and its
     * bounds in degrees.
     */
    class Layer(
        val z: Int,
        /** сколько кусков по x и y в слое */
        val xChunks: Int,
        val yChunks: Int,
        /** размер куска в пикселях */
        val chunkSize: Int,
        val projection: String,
        val datum: String,
        val north: Double,
        val south: Double,
        val west: Double,
        val east: Double,
    ) {
        /** номер тайла 256 px, в который попадает левый верхний угол слоя */
        val originX: Int get() = Math.floor(WebMercator.lonToX(west, z) / WebMercator.TILE + 1e-6).toInt()
        /**
         * The 1e-6 added before flooring turns float error just below a tile edge into that tile,
         * so 4.9999999 floors to 5, not 4.
         */
        val originY: Int get() = Math.floor(WebMercator.latToY(north, z) / WebMercator.TILE + 1e-6).toInt()

        /** true, если проекция слоя — Mercator */
        val isMercator: Boolean get() = projection.trim().equals("Mercator", ignoreCase = true)

        /** true, если датум — WGS84 (пробелы и регистр не важны) */
        val isWgs84: Boolean get() = datum.replace(" ", "").uppercase().startsWith("WGS84")

        /** true, если левый верхний угол слоя лежит на границе тайла 256 px
         * (с допуском 0.02 тайла). */
        val alignedToTiles: Boolean get() {
            // w and n are in tile units, and near checks their distance to the nearest integer:
            // 12.015 counts as aligned (0.015 < 0.02), while 12.03 does not.
            val w = WebMercator.lonToX(west, z) / WebMercator.TILE
            val n = WebMercator.latToY(north, z) / WebMercator.TILE
            return near(w) && near(n)
        }

        private fun near(v: Double) = abs(v - round(v)) < 0.02
    }

    companion object {
        @Throws(ImportException::class)
        fun parse(bytes: ByteArray): OruxMap {
            // setFeature throws on parsers that lack the feature, and runCatching lets parsing go
            // on without that setting.
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = false
                runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                isExpandEntityReferences = false
            }
            // Any parser failure becomes an ImportException that carries the parser's message.
            val doc = runCatching { factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes)) }
                .getOrElse { throw ImportException("файл OruxMaps не читается: ${it.message}") }

            val calibrationNode = doc.documentElement
            val mapCalibrations = ArrayList<Element>()
            // Collects the root too if it is a MapCalibration, then every nested one in document
            // order.
            walk(mapCalibrations, calibrationNode)

            // имя карты лежит в MapName первого MapCalibration с layers="true"
            val rootCalibration = mapCalibrations.firstOrNull { it.getAttribute("layers") == "true" }
            // A missing root calibration, a missing MapName or a blank MapName all give the
            // default name.
            val name = (rootCalibration?.let { childText(it, "MapName") })?.ifEmpty { null } ?: "Карта OruxMaps"

            // Only calibrations with layers="false" become layers, and those with any other value
            // or no attribute are skipped.
            val layers = mapCalibrations.filter { it.getAttribute("layers") == "false" }.map { cal ->
                val z = cal.getAttribute("layerLevel").toIntOrNull()
                    ?: throw ImportException("у слоя OruxMaps нет уровня масштаба")
                val mapChunks = childOf(cal, "MapChunks")
                    ?: throw ImportException("у слоя $z нет описания кусков")
                val bounds = childOf(cal, "MapBounds")
                // Maps each corner name to [lat, lon], and a repeated corner keeps its last point.
                // A point whose lat or lon won't parse throws even when MapBounds is present.
                val calibrationPoints = childOf(cal, "CalibrationPoints")
                    ?.let { cp -> elements(cp, "CalibrationPoint").associate { it.getAttribute("corner") to doubleArrayOf(it.getAttribute("lat").coord(z), it.getAttribute("lon").coord(z)) } }
                    ?: emptyMap()
                // Each bound falls back on its own, so a layer may mix MapBounds values with TL
                // (north, west) and BR (south, east) points.
                val north = bounds?.getAttribute("maxLat")?.toDoubleOrNull() ?: calibrationPoints["TL"]?.get(0)
                val south = bounds?.getAttribute("minLat")?.toDoubleOrNull() ?: calibrationPoints["BR"]?.get(0)
                val west = bounds?.getAttribute("minLon")?.toDoubleOrNull() ?: calibrationPoints["TL"]?.get(1)
                val east = bounds?.getAttribute("maxLon")?.toDoubleOrNull() ?: calibrationPoints["BR"]?.get(1)
                if (north == null || south == null || west == null || east == null)
                    throw ImportException("у слоя $z нет границ")
                // getAttribute returns "" for an absent attribute, so xMax and yMax default to 0,
                // img_width defaults to 256, and projection and datum become empty strings.
                Layer(
                    z = z,
                    xChunks = mapChunks.getAttribute("xMax").toIntOrNull() ?: 0,
                    yChunks = mapChunks.getAttribute("yMax").toIntOrNull() ?: 0,
                    chunkSize = mapChunks.getAttribute("img_width").toIntOrNull() ?: 256,
                    projection = mapChunks.getAttribute("projection"),
                    datum = mapChunks.getAttribute("datum"),
                    north = north, south = south, west = west, east = east,
                )
            }.sortedBy { it.z }

            // Empty when the file has no layers="false" calibrations.
            if (layers.isEmpty()) throw ImportException("в описании OruxMaps нет ни одного слоя")
            return OruxMap(name, layers)
        }

        private fun String.coord(z: Int): Double =
            toDoubleOrNull() ?: throw ImportException("у слоя $z точка привязки без координат")

        /**
         * Depth-first, pre-order recursion over element children only.
         */
        private fun walk(out: ArrayList<Element>, el: Element) {
            if (el.nodeName == "MapCalibration") out.add(el)
            var c = el.firstChild
            while (c != null) { if (c is Element) walk(out, c); c = c.nextSibling }
        }

        /**
         * Checks only direct children and returns the first match.
         */
        private fun childOf(el: Element, name: String): Element? {
            var c = el.firstChild
            while (c != null) { if (c is Element && c.nodeName == name) return c; c = c.nextSibling }
            return null
        }

        /**
         * Returns all matching direct children in document order.
         */
        private fun elements(el: Element, name: String): List<Element> {
            val out = ArrayList<Element>()
            var c = el.firstChild
            while (c != null) { if (c is Element && c.nodeName == name) out.add(c); c = c.nextSibling }
            return out
        }

        /**
         * Null when el is null or has no such child, otherwise the child's trimmed text.
         */
        private fun childText(el: Element?, name: String): String? =
            el?.let { childOf(it, name) }?.textContent?.trim()
    }
}
