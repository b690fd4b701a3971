/*
 * Parses KML bytes through a DOM into overlay descriptions, each holding an image path, a draw
 * order and either a north/south/east/west box with rotation or four corner points; geoRef later
 * turns those coordinates into a GeoRef for a given image size. Tag lookups compare names with any
 * namespace prefix stripped, so prefixed and plain tags match alike. A required piece that is
 * missing or malformed raises ImportException instead of being skipped. title reads only a display
 * name and turns any failure into null.
 */
package ru.melvelix.app.mapimport

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/** Один растровый оверлей из KML: имя, путь к картинке внутри архива,
 *  порядок отрисовки и георегистратор. */
class KmlOverlay(
    val name: String,
    val href: String,
    val drawOrder: Int,
    private val box: DoubleArray?,          // north, south, east, west, rotation (градусы)
    private val quad: List<DoubleArray>?,   // 4 точки lon,lat
) {
    /**
     * Takes the image's pixel size; when a GroundOverlay carried both a LatLonQuad and a
     * LatLonBox, the quad is used.
     */
    fun geoRef(width: Int, height: Int): GeoRef = when {
        quad != null -> QuadRef.of(quad, width, height)
        // The array order north, south, east, west, rotation is the one built in parse.
        box != null -> LatLonBoxRef(box[0], box[1], box[2], box[3], box[4], width, height)
        else -> throw ImportException("у наложения «$name» нет координат")
    }

    companion object {
        /** Разбирает KML в список оверлеев, отсортированных по drawOrder. */
        fun parse(bytes: ByteArray): List<KmlOverlay> {
            // The parser is not namespace-aware, so nodeName keeps prefixes such as
            // "kml:GroundOverlay", which local() strips.
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = false
                // Защита от XXE.
                runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                setExpandEntityReferences(false)
            }
            // Any parser error, including a DOCTYPE when the feature above was accepted, becomes
            // ImportException carrying the parser message.
            val doc = runCatching { factory.newDocumentBuilder().parse(bytes.inputStream()) }
                .getOrElse { throw ImportException("файл KML не читается: ${it.message}") }

            val out = mutableListOf<KmlOverlay>()
            // Finds overlays at any nesting depth in document order, including the root element
            // itself.
            for (go in doc.documentElement.descendants("GroundOverlay")) {
                val icon = go.child("Icon") ?: throw ImportException("у наложения нет ссылки на картинку")
                // Yields an empty string when the Icon has no href.
                val href = icon.child("href")?.text().orEmpty()
                // Only absolute http(s) links are refused; any other path is kept as a path inside
                // the archive.
                if (href.startsWith("http://") || href.startsWith("https://")) {
                    throw ImportException(
                        "картинка наложения лежит в интернете ($href) — нужен KMZ с картинкой внутри"
                    )
                }
                // Falls back to the href's last segment, e.g. "files/map.png" gives "map.png";
                // backslashes are not yet normalized here, so "files\map.png" is kept whole.
                val name = go.child("name")?.text().orEmpty().ifEmpty { href.substringAfterLast('/') }
                // A missing or non-integer drawOrder counts as 0.
                val drawOrder = go.child("drawOrder")?.text()?.toIntOrNull() ?: 0

                // North, south, east and west are each required through num; rotation is optional
                // and defaults to 0.
                val box = go.child("LatLonBox")?.let { lb ->
                    doubleArrayOf(
                        lb.num("north"), lb.num("south"), lb.num("east"), lb.num("west"),
                        lb.child("rotation")?.text()?.toDoubleOrNull() ?: 0.0,
                    )
                }
                // Coordinates are whitespace-separated "lon,lat[,alt]" tuples; altitude is dropped
                // and corner order is kept, e.g. "30,60,0 31,60 31,61 30,61" gives four lon,lat
                // pairs.
                val quad = go.child("LatLonQuad")?.let { lq ->
                    val coords = lq.child("coordinates")?.text().orEmpty().trim()
                        .split(Regex("\\s+")).filter { it.isNotBlank() }.map { tok ->
                            val p = tok.split(',')
                            val lon = p.getOrNull(0)?.toDoubleOrNull()
                            val lat = p.getOrNull(1)?.toDoubleOrNull()
                            if (lon == null || lat == null) throw ImportException("битые координаты в LatLonQuad")
                            doubleArrayOf(lon, lat)
                        }
                    // Three or five corners are rejected just like a malformed tuple.
                    if (coords.size != 4) throw ImportException("в LatLonQuad должно быть ровно четыре угла")
                    coords
                }
                if (box == null && quad == null) {
                    throw ImportException("у наложения «$name» нет координат")
                }
                // Converts Windows separators, so "files\map.png" becomes "files/map.png".
                out += KmlOverlay(name, href.replace('\\', '/'), drawOrder, box, quad)
            }
            if (out.isEmpty()) throw ImportException("в KML нет растровых наложений (GroundOverlay)")
            // sortedBy is stable, so overlays with the same drawOrder keep document order, with
            // the lowest order first.
            return out.sortedBy { it.drawOrder }
        }

        /** Имя документа для подсказки заголовка. */
        fun title(bytes: ByteArray): String? = runCatching {
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = false
                runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                setExpandEntityReferences(false)
            }
            val doc = factory.newDocumentBuilder().parse(bytes.inputStream())
            // Takes the first Document anywhere in the tree, otherwise the first Folder, and reads
            // only its direct name child.
            val node = doc.documentElement.let {
                it.descendants("Document").firstOrNull() ?: it.descendants("Folder").firstOrNull()
            }
            // A blank name gives null, and getOrNull turns every exception, parse errors included,
            // into null.
            node?.child("name")?.text()?.takeIf { it.isNotBlank() }
        }.getOrNull()

        // --- мелочи разбора DOM ---

        private fun Node.local(): String = nodeName.substringAfter(':')

        /**
         * Searches direct children only and returns the first match.
         */
        private fun Element.child(name: String): Element? {
            var n = firstChild
            while (n != null) {
                if (n is Element && n.local() == name) return n
                n = n.nextSibling
            }
            return null
        }

        /**
         * Walks the tree depth-first in pre-order, one call per element level.
         */
        private fun Element.descendants(name: String): List<Element> {
            val res = mutableListOf<Element>()
            fun walk(el: Element) {
                if (el.local() == name) res += el
                var n = el.firstChild
                while (n != null) {
                    if (n is Element) walk(n)
                    n = n.nextSibling
                }
            }
            walk(this)
            return res
        }

        /**
         * Null textContent becomes an empty string.
         */
        private fun Element.text(): String = textContent?.trim().orEmpty()

        /**
         * A missing or non-numeric field throws, naming the field.
         */
        private fun Element.num(name: String): Double =
            child(name)?.text()?.toDoubleOrNull()
                ?: throw ImportException("в LatLonBox нет поля $name")
    }
}
