/*
 * Turns a track's metadata and points into export formats: GPX with one track segment, KML with
 * one line placemark, or KMZ, which is a zip holding that same KML. Names go through esc and
 * timestamps through iso, so the text stays valid XML with UTC times.
 */
package ru.melvelix.app.data

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Экспорт GPS-записи (GPX, KML, KMZ). */
object TrackIO {
    /**
     * & is replaced first so the entities added by the later replacements are not escaped again.
     * "A&B<" gives "A&amp;B&lt;".
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * A new formatter is made on every call. The literal Z is correct only because the zone is set
     * to UTC; ts 0 gives "1970-01-01T00:00:00Z".
     */
    private fun iso(ts: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(ts))
    }

    fun gpx(meta: TrackMeta, pts: List<TrackPoint>): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>""").append("\n")
        append("""<gpx version="1.1" creator="MELVELIX" xmlns="http://www.topografix.com/GPX/1/1">""").append("\n")
        append("  <trk>\n    <name>${esc(meta.name)}</name>\n    <trkseg>\n")
        for (p in pts) {
            append("      <trkpt lat=\"${p.lat}\" lon=\"${p.lon}\">")
            p.ele?.let { append("<ele>$it</ele>") }
            append("<time>${iso(p.t)}</time></trkpt>\n")
        }
        append("    </trkseg>\n  </trk>\n</gpx>\n")
    }

    /** KML: линия, координаты — <lon>,<lat>,<ele>. */
    fun kml(meta: TrackMeta, pts: List<TrackPoint>): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>""").append("\n")
        append("""<kml xmlns="http://www.opengis.net/kml/2.2"><Document>""").append("\n")
        append("  <name>${esc(meta.name)}</name>\n")
        append("  <Placemark>\n    <name>${esc(meta.name)}</name>\n")
        append("    <TimeSpan><begin>${iso(meta.startedAt)}</begin><end>${iso(meta.endedAt)}</end></TimeSpan>\n")
        append("    <LineString><coordinates>\n")
        // A point without elevation is written with height 0.
        for (p in pts) append("      ${p.lon},${p.lat},${p.ele ?: 0}\n")
        append("    </coordinates></LineString>\n  </Placemark>\n</Document></kml>\n")
    }

    /** KMZ — zip с doc.kml. */
    fun kmz(meta: TrackMeta, pts: List<TrackPoint>): ByteArray {
        val bos = ByteArrayOutputStream()
        // use closes the zip stream before bos is read, which writes the archive's closing
        // records. Reading bos inside the block would give an incomplete zip.
        ZipOutputStream(bos).use { z ->
            z.putNextEntry(ZipEntry("doc.kml"))
            z.write(kml(meta, pts).toByteArray(Charsets.UTF_8))
            z.closeEntry()
        }
        return bos.toByteArray()
    }
}
