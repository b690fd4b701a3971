package ru.melvelix.app.mapimport

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

import ru.melvelix.app.mapimport.geo.Affine
import ru.melvelix.app.mapimport.geo.Datum
import ru.melvelix.app.mapimport.geo.LatLonProjection
import ru.melvelix.app.mapimport.geo.Mercator
import ru.melvelix.app.mapimport.geo.Projection
import ru.melvelix.app.mapimport.geo.TransverseMercator

/**
 * Разбор map-файла формата OziExplorer.
 *
 * Берём только то, без чего растр нельзя разместить на поверхности Земли:
 * имя файла картинки, геодезическую основу, проекцию и опорные точки привязки.
 * Остальное служебное.
 *
 * Опорные точки бывают двух видов:
 *  • градусные — широта и долгота в датуме карты, они переводятся в проекцию карты;
 *  • метрические — восток и север, они уже в координатах проекции.
 * По парам «пиксель — мировые координаты» строится аффинное преобразование.
 */
class OziMap(
    /** Имя карты, если задано. */
    val title: String,
    /** Имя файла картинки без пути. */
    val imageName: String,
    val datum: Datum,
    val projection: Projection,
    val pixels: List<DoubleArray>,
    val world: List<DoubleArray>,
) {
    /** Привязка картинки к поверхности Земли. */
    fun geoRef(): GeoRef = ProjectedRef(datum, projection, Affine.fit(pixels, world))

    companion object {
        /** Разбирает содержимое `.map`. */
        @Throws(ImportException::class)
        fun parse(bytes: ByteArray): OziMap = parse(decode(bytes))

        @Throws(ImportException::class)
        fun parse(text: String): OziMap {
            val lines = text.lines().map { it.trimEnd('\r') }
            if (lines.isEmpty() || !lines[0].startsWith("OziExplorer Map Data File", ignoreCase = true)) {
                throw ImportException("это не файл привязки OziExplorer")
            }
            val title = lines.getOrNull(1)?.trim().orEmpty()
            val imageName = baseName(lines.getOrNull(2)?.trim().orEmpty())
            if (imageName.isEmpty()) throw ImportException("в файле не указана картинка карты")

            // Датум записан в пятой строке, проекция — в строке `Map Projection`,
            // её параметры — в строке `Projection Setup`.
            val datum = datumOf(lines.getOrNull(4)?.substringBefore(',')?.trim().orEmpty())
            // Keyed by the text before the first comma. If a key repeats, the last line with it
            // wins.
            val fields = lines.associateBy { it.substringBefore(',').trim() }
            val mapProjectionLine = fields["Map Projection"] ?: throw ImportException("нет строки проекции")
            // The projection name is the second comma-separated field, e.g. "Map
            // Projection,Transverse Mercator,..." gives "Transverse Mercator".
            val mapProjection = mapProjectionLine.split(',').getOrNull(1)?.trim().orEmpty()
            val setup = fields["Projection Setup"]?.split(',')?.map { it.trim() } ?: emptyList()

            // Считываем все опорные точки вместе с обоими представлениями сразу:
            // градусы и метры нужны независимо от того, какой вид примет проекция.
            val raw = lines
                .filter { it.startsWith("Point", ignoreCase = true) && it.contains(",xy,") }
                .mapNotNull(::parsePoint)

            // Built only after the points are read, because UTM takes its zone and hemisphere from
            // them.
            val projection = projectionOf(mapProjection, setup, datum, raw)

            // Градусы точек уже в датуме карты, поэтому проецируются без пересчёта через WGS 84.
            val pixels = ArrayList<DoubleArray>()
            val world = ArrayList<DoubleArray>()
            val scratch = DoubleArray(2)
            for (point in raw) {
                // Degrees take precedence when both blocks are present. East/north are used only
                // when degrees are missing, and never for a lat/lon projection.
                if (point.lat != null && point.lon != null) {
                    projection.forward(point.lat, point.lon, scratch)
                    pixels.add(doubleArrayOf(point.px, point.py))
                    world.add(doubleArrayOf(scratch[0], scratch[1]))
                } else if (point.east != null && point.north != null && projection !is LatLonProjection) {
                    pixels.add(doubleArrayOf(point.px, point.py))
                    world.add(doubleArrayOf(point.east, point.north))
                }
            }

            // Если опорных точек мало, пробуем метки углов `MMPXY`/`MMPLL`.
            if (pixels.size < 2) cornersFallback(lines, projection, datum, pixels, world)

            // An affine fit needs at least two pairs, and this check holds even after the corner
            // fallback has added its pairs.
            if (pixels.size < 2) throw ImportException("в файле меньше двух точек привязки")
            return OziMap(title, imageName, datum, projection, pixels, world)
        }

        /** Пробуем строгий UTF-8, иначе windows-1251. */
        fun decode(bytes: ByteArray): String = try {
            // REPORT makes invalid UTF-8 throw instead of being replaced. That exception is what
            // sends the bytes to windows-1251.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) {
            // This constructor replaces undecodable bytes rather than throwing, so decode always
            // returns a string.
            String(bytes, Charset.forName("windows-1251"))
        }

        /** Путь может быть записан как с разделителями Windows, так и unix. */
        private fun baseName(path: String): String =
            path.substringAfterLast('\\').substringAfterLast('/').trim()

        @Throws(ImportException::class)
        fun datumOf(name: String): Datum {
            // Lowercased with spaces removed, so "Pulkovo 1942 (1)" becomes "pulkovo1942(1)" and
            // matches by prefix, and "WGS 84" becomes "wgs84".
            val key = name.lowercase().replace(" ", "")
            return when {
                key.startsWith("wgs84") || key == "wgs1984" -> Datum.WGS84
                key.startsWith("pulkovo1942") || key.startsWith("pulkovo42") || key.startsWith("s-42") ||
                    key.startsWith("sk-42") || key.startsWith("sk42") -> Datum.SK42
                else -> throw ImportException("датум «$name» пока не поддерживается — нужен WGS 84 или Pulkovo 1942")
            }
        }

        /** Строка `Point..,xy,`: пиксели, затем градусы и метрические координаты. */
        private fun parsePoint(line: String): RawPoint? {
            // Fields: 2–3 pixel x/y, 6–8 latitude degrees/minutes/hemisphere, 9–11 the same for
            // longitude, 13–16 zone/east/north/hemisphere.
            val f = line.split(',').map { it.trim() }
            val px = f.getOrNull(2)?.toDoubleOrNull() ?: return null
            val py = f.getOrNull(3)?.toDoubleOrNull() ?: return null

            // Градусы, минуты и полушарие для каждой оси.
            val latDeg = f.getOrNull(6)?.toDoubleOrNull()
            val latMin = f.getOrNull(7)?.toDoubleOrNull()
            val lonDeg = f.getOrNull(9)?.toDoubleOrNull()
            val lonMin = f.getOrNull(10)?.toDoubleOrNull()
            // Minutes are added before the sign, so 55, 45.5, S gives -(55 + 45.5/60) =
            // -55.758333. Only an exact "S" or "W" negates, and missing minutes count as zero.
            val lat = latDeg?.let { (it + (latMin ?: 0.0) / 60.0) * if (f.getOrNull(8) == "S") -1 else 1 }
            val lon = lonDeg?.let { (it + (lonMin ?: 0.0) / 60.0) * if (f.getOrNull(11) == "W") -1 else 1 }

            // Блок метров повторяет те же данные в «удобном» для проекции виде:
            // зона UTM с полушарием, либо просто восток и север.
            val zone = f.getOrNull(13)?.toIntOrNull()
            val east = f.getOrNull(14)?.toDoubleOrNull()
            val north = f.getOrNull(15)?.toDoubleOrNull()
            val south = f.getOrNull(16) == "S"

            // A point is kept if it has latitude or east. Its other values may still be null and
            // are checked again in parse.
            if (lat == null && east == null) return null
            return RawPoint(px, py, lat, lon, zone, east, north, south)
        }

        /** Собирает проекцию по названию OziExplorer и параметрам `Projection Setup`; для UTM зона берётся из точек. */
        @Throws(ImportException::class)
        private fun projectionOf(
            name: String,
            setup: List<String>,
            datum: Datum,
            points: List<RawPoint>,
        ): Projection {
            val e = datum.ellipsoid
            return when {
                name.lowercase().startsWith("latitude/longitude") -> LatLonProjection

                // Checked before "transverse mercator", so a name containing both "utm" and
                // "transverse mercator" lands here.
                name.lowercase().contains("utm") -> {
                    // Зона UTM и её полушарие берутся прямо из строк привязки; если зоны
                    // там нет, номер выводится из долготы по простому делению на 6°.
                    val zone = points.firstNotNullOfOrNull { it.zone } ?: run {
                        // Longitude 37.6 gives (217.6 / 6).toInt() + 1 = 37. The first point with
                        // a longitude decides.
                        val lon = points.firstNotNullOfOrNull { it.lon }
                            ?: throw ImportException("для UTM не удалось понять номер зоны")
                        ((lon + 180) / 6).toInt() + 1
                    }
                    // The hemisphere comes from the first point that has a zone. Without any zone,
                    // the northern hemisphere is assumed.
                    val south = points.firstOrNull { it.zone != null }?.south ?: false
                    TransverseMercator.utm(e, zone, !south)
                }

                // Setup fields 1–5 are passed in order. Missing or non-numeric ones become 0.0,
                // except field 3, which defaults to 1.0.
                name.lowercase().startsWith("transverse mercator") -> TransverseMercator(
                    e,
                    setup.number(1),
                    setup.number(2),
                    setup.number(3, 1.0),
                    setup.number(4),
                    setup.number(5),
                )

                // Field 1 of the setup is not passed here, unlike the transverse Mercator branch.
                name.lowercase().startsWith("mercator") -> Mercator(
                    e,
                    setup.number(2),
                    setup.number(3, 1.0),
                    setup.number(4),
                    setup.number(5),
                )

                else -> throw ImportException("проекция «$name» пока не поддерживается")
            }
        }

        /** Мягкое чтение числового поля `Projection Setup`: пусто и «мусор» дают значение по умолчанию. */
        private fun List<String>.number(index: Int, default: Double = 0.0): Double =
            getOrNull(index)?.toDoubleOrNull() ?: default

        /**
         * Запасной путь: метки углов `MMPXY`/`MMPLL` с общим номером — пиксели и
         * долгота/широта WGS 84. Их достаточно, чтобы привязать растр к поверхности
         * через ту же проекцию.
         */
        private fun cornersFallback(
            lines: List<String>,
            projection: Projection,
            datum: Datum,
            pixels: MutableList<DoubleArray>,
            world: MutableList<DoubleArray>,
        ) {
            // Pairs are matched by the number in field 1. A number seen with only one tag is
            // skipped, and a repeated tag for the same number keeps the last line.
            val px = HashMap<Int, DoubleArray>()
            val ll = HashMap<Int, DoubleArray>()
            for (line in lines) {
                val f = line.split(',').map { it.trim() }
                val nr = f.getOrNull(1)?.toIntOrNull() ?: continue
                val a = f.getOrNull(2)?.toDoubleOrNull() ?: continue
                val b = f.getOrNull(3)?.toDoubleOrNull() ?: continue
                // Lines with any other first field are parsed but ignored.
                when (f[0]) {
                    "MMPXY" -> px[nr] = doubleArrayOf(a, b)
                    "MMPLL" -> ll[nr] = doubleArrayOf(a, b)
                }
            }
            val scratch = DoubleArray(2)
            for ((nr, p) in px) {
                val geo = ll[nr] ?: continue
                // MMPLL holds longitude first, in WGS 84, so it is swapped and moved into the map
                // datum before projecting, unlike Point lines.
                datum.fromWgs84(geo[1], geo[0], scratch)
                projection.forward(scratch[0], scratch[1], scratch)
                // Appends to any pairs already taken from Point lines.
                pixels.add(p)
                world.add(doubleArrayOf(scratch[0], scratch[1]))
            }
        }
    }

    private class RawPoint(
        val px: Double,
        val py: Double,
        val lat: Double?,
        val lon: Double?,
        val zone: Int?,
        /** Восток в метрах; у градусной привязки может отсутствовать. */
        val east: Double?,
        val north: Double?,
        val south: Boolean,
    )
}
