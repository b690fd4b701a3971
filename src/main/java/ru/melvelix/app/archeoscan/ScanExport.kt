/*
 * Turns a scan result into two export formats. kml writes plain KML: one colour style per isoline
 * level, each isoline as a MultiGeometry of two-point LineStrings, and each anomaly as a numbered
 * point. kmz encodes the heat bitmap as PNG and stretches it over the result bounds as a
 * GroundOverlay. It repeats the anomaly points and zips the document and image into one archive.
 */
package ru.melvelix.app.archeoscan

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Экспорт скана в KML (векторные изолинии + аномалии) и KMZ
 *  (GroundOverlay с теплокартой PNG + те же аномалии). */
object ScanExport {

    fun kml(r: ArcheoScan.Result): String {
        val sb = StringBuilder()
        sb.append("""<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document>
  <name>АРХЕОСКАН</name>
""")
        // стили изолиний по индексу цвета (#AABBGGRR для KML)
        val stroke = intArrayOf(0xFFE08A, 0xFFC24D, 0xFF9433, 0xFF5B3A, 0xFF2E63)
        stroke.forEachIndexed { i, c ->
            val kmlColor = String.format("ff%02x%02x%02x", c and 0xFF, (c shr 8) and 0xFF, (c shr 16) and 0xFF)
            sb.append("  <Style id=\"iso$i\"><LineStyle><color>$kmlColor</color><width>2</width></LineStyle></Style>\n")
        }
        r.isolines.forEach { iso ->
            sb.append("  <Placemark><styleUrl>#iso${iso.colorIndex}</styleUrl><MultiGeometry>\n")
            iso.segs.forEach { (a, b) ->
                sb.append("    <LineString><coordinates>${a.longitude},${a.latitude},0 ${b.longitude},${b.latitude},0</coordinates></LineString>\n")
            }
            sb.append("  </MultiGeometry></Placemark>\n")
        }
        r.anomalies.forEachIndexed { i, a ->
            sb.append("  <Placemark><name>Аномалия ${i + 1} · APS ${"%.2f".format(a.aps)}</name>")
            sb.append("<Point><coordinates>${a.lon},${a.lat},0</coordinates></Point></Placemark>\n")
        }
        sb.append("</Document></kml>\n")
        return sb.toString()
    }

    fun kmz(r: ArcheoScan.Result): ByteArray {
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        val png = ByteArrayOutputStream().also {
            r.heat.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val kml = buildString {
            append("""<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document>
  <name>АРХЕОСКАН</name>
  <GroundOverlay><name>Тепловая карта</name>
    <Icon><href>heat.png</href></Icon>
""")
            // The image is stretched between these four edges, so the heat bitmap is expected to
            // span exactly the result bounds.
            append("    <LatLonBox><north>${r.bounds.latNorth}</north><south>${r.bounds.latSouth}</south>")
            append("<east>${r.bounds.lonEast}</east><west>${r.bounds.lonWest}</west></LatLonBox>\n")
            append("  </GroundOverlay>\n")
            r.anomalies.forEachIndexed { i, a ->
                append("  <Placemark><name>Аномалия ${i + 1} · APS ${"%.2f".format(a.aps)}</name>")
                append("<Point><coordinates>${a.lon},${a.lat},0</coordinates></Point></Placemark>\n")
            }
            append("</Document></kml>\n")
        }
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { z ->
            z.putNextEntry(ZipEntry("doc.kml")); z.write(kml.toByteArray()); z.closeEntry()
            z.putNextEntry(ZipEntry("heat.png")); z.write(png); z.closeEntry()
        }
        return bos.toByteArray()
    }
}
