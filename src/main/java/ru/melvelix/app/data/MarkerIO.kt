/*
 * Turns find markers into GPX, KML or KMZ text for export, and reads such files back into
 * (latitude, longitude, name) triples. The writers build the XML by hand, escaping notes with esc
 * and stamping times with iso in UTC. kmz zips the output of the KML writer. parse unzips a KMZ to
 * its KML text, then picks parseKml or parseGpx by the file extension. Both parsers scan with
 * regular expressions and skip points whose coordinates are missing or not numbers.
 */
package ru.melvelix.app.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Экспорт/импорт точек находок (GPX, KML, KMZ). */
object MarkerIO {

    /**
     * Replaces & first, so the ampersands of the entities it inserts next are not escaped again;
     * apostrophes are left as they are.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    /**
     * "&amp;" is decoded last, so "&amp;lt;" becomes the literal "&lt;" rather than "<". The
     * result is also trimmed.
     */
    private fun unesc(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&").trim()

    /**
     * Builds a new formatter on each call, as SimpleDateFormat holds mutable state, and pins it to
     * UTC so the literal Z suffix holds; for example, 0 gives 1970-01-01T00:00:00Z.
     */
    private fun iso(ts: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(ts))
    }

    /** The suggested base name of an export, with the day: markers-2026-12-17. */
    fun fileName(): String = "markers-" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Writes one wpt per marker in list order, with a blank note replaced by a fixed default name;
     * an empty list yields a gpx element with no waypoints.
     */
    fun gpx(list: List<FindMarker>): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>""").append("\n")
        append("""<gpx version="1.1" creator="MELVELIX" xmlns="http://www.topografix.com/GPX/1/1">""").append("\n")
        for (m in list) {
            append("  <wpt lat=\"${m.lat}\" lon=\"${m.lon}\">\n")
            append("    <name>${esc(m.note.ifBlank { "Метка" })}</name>\n")
            append("    <time>${iso(m.ts)}</time>\n")
            append("  </wpt>\n")
        }
        append("</gpx>\n")
    }

    /** KML: координаты пишутся как <lon>,<lat>,0. */
    fun kml(list: List<FindMarker>): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>""").append("\n")
        append("""<kml xmlns="http://www.opengis.net/kml/2.2"><Document>""").append("\n")
        append("""  <name>Метки КАРТОВЕДЪ</name>""").append("\n")
        for (m in list) {
            append("  <Placemark>\n")
            append("    <name>${esc(m.note.ifBlank { "Метка" })}</name>\n")
            append("    <TimeStamp><when>${iso(m.ts)}</when></TimeStamp>\n")
            append("    <Point><coordinates>${m.lon},${m.lat},0</coordinates></Point>\n")
            append("  </Placemark>\n")
        }
        append("</Document></kml>\n")
    }

    /** Упаковка KML в KMZ (zip с doc.kml). */
    fun kmz(list: List<FindMarker>): ByteArray {
        val bos = ByteArrayOutputStream()
        // use closes the zip stream before the bytes are taken, which writes the archive's closing
        // directory; reading bos inside the block would give an incomplete zip.
        ZipOutputStream(bos).use { z ->
            z.putNextEntry(ZipEntry("doc.kml"))
            z.write(kml(list).toByteArray(Charsets.UTF_8))
            z.closeEntry()
        }
        return bos.toByteArray()
    }

    /** Парсинг GPX/KML/KMZ → список (lat, lon, note). Имя файла (в нижнем регистре) — для выбора формата. */
    @Throws(IOException::class)
    fun parse(bytes: ByteArray, lowerName: String): List<Triple<Double, Double, String>> {
        // For a KMZ, keeps the bytes of the last .kml entry read but stops at one ending in
        // doc.kml, so a.kml followed by doc.kml yields doc.kml; with no .kml entry, parse itself
        // returns an empty list.
        val text = if (lowerName.endsWith(".kmz")) {
            var data: ByteArray? = null
            ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
                var e = zin.nextEntry
                while (e != null) {
                    val n = e.name.lowercase()
                    if (n.endsWith(".kml")) {
                        data = zin.readBytes()
                        // основной doc.kml — дальше не ищем, иначе остаётся последний прочитанный .kml
                        if (n.endsWith("doc.kml")) break
                    }
                    e = zin.nextEntry
                }
            }
            data?.toString(Charsets.UTF_8) ?: return emptyList()
        } else bytes.toString(Charsets.UTF_8)
        // Any name not ending in .kmz or .kml, including one with no extension, is read as GPX.
        return when {
            lowerName.endsWith(".kmz") || lowerName.endsWith(".kml") -> parseKml(text)
            else -> parseGpx(text)
        }
    }

    /**
     * The match is lazy, so it takes the first name element in a block, across line breaks and in
     * any letter case.
     */
    private val nameRe = Regex("""<name>(.*?)</name>""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

    private fun parseGpx(t: String): List<Triple<Double, Double, String>> {
        val out = mutableListOf<Triple<Double, Double, String>>()
        // A self-closing <wpt .../> is a waypoint too: it has coordinates and no name.
        Regex("""<wpt\b[^>]*?/>|<wpt\b(.*?)</wpt>""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
            .findAll(t).forEach { m ->
                val body = m.value
                // Reads only double-quoted attributes; a missing or non-numeric value becomes
                // null, and the waypoint is then not added.
                val lat = Regex("""lat="([^"]+)"""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).find(body)?.groupValues?.get(1)?.toDoubleOrNull()
                val lon = Regex("""lon="([^"]+)"""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).find(body)?.groupValues?.get(1)?.toDoubleOrNull()
                val name = nameRe.find(body)?.groupValues?.get(1)?.let { unesc(it) } ?: ""
                if (lat != null && lon != null) out.add(Triple(lat, lon, name))
            }
        return out
    }

    private fun parseKml(t: String): List<Triple<Double, Double, String>> {
        val out = mutableListOf<Triple<Double, Double, String>>()
        Regex("""<Placemark\b(.*?)</Placemark>""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
            .findAll(t).forEach { m ->
                val body = m.value
                val coords = Regex("""<coordinates>(.*?)</coordinates>""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).find(body)
                    ?.groupValues?.get(1)?.trim() ?: return@forEach
                // Takes only the first whitespace-separated tuple, so "30.5,59.9,0 31,60,0" yields
                // lon 30.5 and lat 59.9; a tuple without a comma, or with non-numeric parts, skips
                // the Placemark.
                val first = coords.split(Regex("\\s+")).firstOrNull { it.isNotBlank() } ?: return@forEach
                val parts = first.split(",")
                if (parts.size < 2) return@forEach
                val lon = parts[0].toDoubleOrNull(); val lat = parts[1].toDoubleOrNull()
                val name = nameRe.find(body)?.groupValues?.get(1)?.let { unesc(it) } ?: ""
                if (lat != null && lon != null) out.add(Triple(lat, lon, name))
            }
        return out
    }
}
