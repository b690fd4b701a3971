/*
 * Stores recorded GPS tracks on the phone. Each track's points go to a JSON file named by its id
 * under the app's files directory, while the list of all TrackMeta records is kept as one JSON
 * string in SharedPreferences. save simplifies the points and writes the point file before it adds
 * the metadata, so a failed write leaves the list unchanged. rename and remove rebuild the whole
 * list from all and write it back. The geometry helpers compute haversine length and thin tracks
 * with Ramer–Douglas–Peucker, and the formatters turn metres and seconds into display text.
 */
package ru.melvelix.app.data

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Хранилище GPS-записей на телефоне. Точки — файлами
 * /filesDir/tracks/<id>.json; список-манифест метаданных — SharedPreferences. Оффлайн.
 */
object Tracks {
    private const val PREF = "melvelix_tracks"
    private const val KEY = "list"
    private val json = Json { ignoreUnknownKeys = true }
    private val metaSer = ListSerializer(TrackMeta.serializer())
    private val ptSer = ListSerializer(TrackPoint.serializer())

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    fun dir(ctx: Context) = File(ctx.filesDir, "tracks").apply { mkdirs() }
    private fun file(ctx: Context, id: Long) = File(dir(ctx), "$id.json")

    /** Файл рекавери текущей записи; удаляется при сохранении. */
    fun recoveryFile(ctx: Context) = File(dir(ctx), "current.recovery")

    /**
     * A missing key and unparsable JSON both give an empty list; entries come back newest start
     * first.
     */
    fun all(ctx: Context): List<TrackMeta> =
        prefs(ctx).getString(KEY, null)?.let {
            runCatching { json.decodeFromString(metaSer, it) }.getOrDefault(emptyList())
        }?.sortedByDescending { it.startedAt } ?: emptyList()

    private fun saveMeta(ctx: Context, list: List<TrackMeta>) {
        prefs(ctx).edit().putString(KEY, json.encodeToString(metaSer, list)).apply()
    }

    /**
     * A missing file and an unreadable file both give an empty list.
     */
    fun points(ctx: Context, id: Long): List<TrackPoint> {
        val f = file(ctx, id)
        if (!f.exists()) return emptyList()
        return runCatching { json.decodeFromString(ptSer, f.readText()) }.getOrDefault(emptyList())
    }

    /** Сохранить записанные точки как запись; возвращает метаданные или null. */
    fun save(ctx: Context, name: String, pts: List<TrackPoint>, startedAt: Long, durationS: Int): TrackMeta? {
        // With fewer than two points nothing is written and null is returned.
        if (pts.size < 2) return null
        val clean = simplify(pts, 3.0)  // упрощение с допуском 3 м
        // This millisecond timestamp is both the track id and its file name.
        val now = System.currentTimeMillis()
        // endedAt comes from the last raw point, while length, point count and bounding box come
        // from the simplified list.
        val meta = TrackMeta(
            id = now, name = name.ifBlank { defaultName(startedAt) }, startedAt = startedAt,
            endedAt = pts.last().t, lengthM = length(clean).toInt(), durationS = durationS,
            pointCount = clean.size,
            minLat = clean.minOf { it.lat }, minLon = clean.minOf { it.lon },
            maxLat = clean.maxOf { it.lat }, maxLon = clean.maxOf { it.lon },
        )
        val ok = runCatching { file(ctx, now).writeText(json.encodeToString(ptSer, clean)) }.isSuccess
        if (!ok) return null
        // The metadata is added only after the point file was written; the recovery file is
        // deleted after that.
        saveMeta(ctx, all(ctx) + meta)
        runCatching { recoveryFile(ctx).delete() }
        return meta
    }

    fun rename(ctx: Context, id: Long, name: String) =
        saveMeta(ctx, all(ctx).map { if (it.id == id) it.copy(name = name) else it })

    /** Удалить запись (файл точек + запись в списке). */
    fun remove(ctx: Context, id: Long) {
        runCatching { file(ctx, id).delete() }
        saveMeta(ctx, all(ctx).filter { it.id != id })
    }

    fun defaultName(ts: Long): String =
        "Маршрут " + SimpleDateFormat("d MMMM yyyy, HH:mm", Locale("ru")).format(Date(ts))

    // ── геометрия ──
    /** Длина ломаной в метрах (haversine). */
    fun length(pts: List<TrackPoint>): Double {
        var s = 0.0
        for (i in 1 until pts.size) s += distance(pts[i - 1].lat, pts[i - 1].lon, pts[i].lat, pts[i].lon)
        return s
    }

    /**
     * Haversine distance on a sphere of radius 6,371 km; for example, 0.001° of latitude gives
     * about 6371000 × 0.0000175 ≈ 111 m.
     */
    fun distance(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val R = 6_371_000.0
        val dLat = Math.toRadians(bLat - aLat)
        val dLon = Math.toRadians(bLon - aLon)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) *
            sin(dLon / 2) * sin(dLon / 2)
        return 2 * R * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Упрощение Рамера–Дугласа–Пекера. tolM — допуск в метрах. */
    fun simplify(pts: List<TrackPoint>, tolM: Double): List<TrackPoint> {
        // Lists with fewer than three points are returned as they are.
        if (pts.size < 3) return pts
        val keep = BooleanArray(pts.size)
        keep[0] = true; keep[pts.size - 1] = true
        // An explicit stack of index ranges replaces recursion; each pair joins two points that
        // are already kept.
        val stack = ArrayDeque<Pair<Int, Int>>().apply { addLast(0 to pts.size - 1) }
        while (stack.isNotEmpty()) {
            val (s, e) = stack.removeLast()
            // A range with no interior point has nothing to test.
            if (e - s < 2) continue
            var idx = -1; var dmax = 0.0
            for (i in s + 1 until e) {
                val d = perpDist(pts[i], pts[s], pts[e])
                if (d > dmax) { dmax = d; idx = i }
            }
            // idx stays -1 when every interior distance is 0. When the farthest point is within
            // tolerance, no split happens and all interior points of the range are dropped.
            if (idx > 0 && dmax > tolM) {
                keep[idx] = true
                stack.addLast(s to idx); stack.addLast(idx to e)
            }
        }
        return pts.filterIndexed { i, _ -> keep[i] }
    }

    /** Перпендикулярное расстояние точки p до отрезка a–b (в метрах, локальная плоскость). */
    private fun perpDist(p: TrackPoint, a: TrackPoint, b: TrackPoint): Double {
        // A local flat projection: one degree of longitude is 111320·cos(lat) m, scaled at p's
        // latitude, and one degree of latitude is 110540 m. At 60° latitude k is 55660.
        val k = 111_320.0 * cos(Math.toRadians(p.lat))
        val px = p.lon * k; val py = p.lat * 110_540.0
        val ax = a.lon * k; val ay = a.lat * 110_540.0
        val bx = b.lon * k; val by = b.lat * 110_540.0
        val dx = bx - ax; val dy = by - ay
        // If a and b coincide, the distance to a is returned, which avoids dividing by zero.
        if (abs(dx) < 1e-9 && abs(dy) < 1e-9) { val ex = px - ax; val ey = py - ay; return sqrt(ex * ex + ey * ey) }
        var t = ((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy)
        // Clamping t measures the distance to the segment, not to the infinite line, so points
        // past an end are measured to the nearer endpoint.
        t = t.coerceIn(0.0, 1.0)
        val cx = ax + t * dx; val cy = ay + t * dy
        val ex = px - cx; val ey = py - cy
        return sqrt(ex * ex + ey * ey)
    }

    // ── форматирование ──
    fun fmtDist(m: Int): String = if (m >= 1000) "%.1f км".format(m / 1000.0).replace('.', ',') else "$m м"
    /**
     * 3725 gives "1:02:05" and 125 gives "2:05".
     */
    fun fmtDur(s: Int): String =
        if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
}
