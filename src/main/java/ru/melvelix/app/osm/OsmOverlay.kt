/*
 * Draws one layer's map objects on an osmdroid map and finds the object under a tap. draw projects
 * each area polygon to pixels, fills and outlines it and may label it, then projects the points,
 * skips those well off screen and draws circles with names. Sizes grow with zoom through one
 * factor t. hit uses the same projection: the nearest point within a pixel radius wins, otherwise
 * the smallest polygon containing the tap.
 */
package ru.melvelix.app.osm

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Рисует объекты выбранного слоя из [data]: площадные зоны (полигоны)
 * и точки. Подписи точек — с z≥13, подписи зон — с z≥9.
 * Всё в пикселях проекции. Касание → [hit] → описание объекта.
 */
class OsmOverlay(private val layer: OsmLayer) : Overlay() {

    @Volatile
    var data: OsmData = OsmData()

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val areaFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val areaLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFakeBoldText = true }
    /**
     * Drawn as a dark stroke under the same text, forming a halo that keeps white labels readable
     * on any background.
     */
    private val textBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xD0000000.toInt(); isFakeBoldText = true
    }
    private val areaText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFakeBoldText = true; textAlign = Paint.Align.CENTER
    }
    private val areaTextBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xE0000000.toInt(); isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }

    override fun draw(c: Canvas, map: MapView, shadow: Boolean) {
        if (shadow) return
        val d = data
        if (d.isEmpty) return
        val pj = map.projection
        val mz = map.zoomLevelDouble
        val dens = map.resources.displayMetrics.density
        // Плавное нарастание крупности с зумом: мелко и деликатно, до полноразмера к z=16.
        val t = ((mz - 10.0) / 6.0).coerceIn(0.0, 1.0).toFloat()
        // Reused for every projection so no Point is allocated per vertex or point.
        val pt = Point()

        // ── Площадные зоны (под точками) ──
        if (d.areas.isNotEmpty()) {
            // The layer colour's own alpha is discarded, so fill opacity does not depend on it.
            areaFill.color = (layer.color and 0x00FFFFFF) or 0x26000000   // ~15% заливка
            areaLine.color = layer.color
            areaLine.strokeWidth = (2f + t * 1.5f) * dens
            val areaTs = (12f + t * 3f) * dens                  // размер подписи зоны
            areaText.textSize = areaTs
            areaTextBg.textSize = areaTs
            areaTextBg.strokeWidth = 3f * dens
            areaText.color = 0xFFFFD6CF.toInt()                 // цвет подписи зон
            val labeled = HashSet<String>()                     // одинаковые подписи — показать один раз
            for (a in d.areas) {
                val path = Path()
                var first = true
                var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
                // -Float.MAX_VALUE is the most negative float, unlike Float.MIN_VALUE, which is
                // positive.
                var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
                for (p in a.pts) {
                    // Each vertex is stored as [lat, lon].
                    pj.toPixels(GeoPoint(p[0], p[1]), pt)
                    val x = pt.x.toFloat(); val y = pt.y.toFloat()
                    if (first) { path.moveTo(x, y); first = false } else path.lineTo(x, y)
                    if (x < minX) minX = x
                    if (y < minY) minY = y
                    if (x > maxX) maxX = x
                    if (y > maxY) maxY = y
                }
                // Closing joins the last vertex back to the first. With no vertices the bounds
                // keep their start values, so the width test below fails and no label is drawn.
                path.close()
                c.drawPath(path, areaFill)
                c.drawPath(path, areaLine)

                // Подпись по центру зоны — с z≥9 и только у достаточно крупных на экране;
                // центр по видимой части, чтобы не уезжал за край.
                if (mz >= 9.0 && (maxX - minX) > 90f * dens) {
                    val label = a.name.ifBlank { OsmDescribe.describe(layer, a.kind, "").type }
                    val txt = shorten(label)
                    // The bounds are clamped to the screen before taking the midpoint: minX=-200,
                    // maxX=600 on a 1080 px view gives cx=(600+0)/2=300.
                    val cx = (minOf(maxX, map.width.toFloat()) + maxOf(minX, 0f)) / 2f
                    val cy = (minOf(maxY, map.height.toFloat()) + maxOf(minY, 0f)) / 2f
                    // labeled.add runs only after the on-screen checks pass, so a zone lying
                    // wholly off screen does not use up a name that a visible zone needs.
                    if (cx in 0f..map.width.toFloat() && cy in 0f..map.height.toFloat() && labeled.add(txt)) {
                        c.drawText(txt, cx, cy, areaTextBg)
                        c.drawText(txt, cx, cy, areaText)
                    }
                }
            }
        }

        // Returning here still leaves zones drawn, and points come after them so they sit on top.
        if (d.points.isEmpty()) return
        fill.color = layer.color
        ring.color = 0xE0000000.toInt()
        ring.strokeWidth = 1.5f * dens

        val r = (6f + t * 5f) * dens   // ~6→11 dp с зумом
        val showLabels = mz >= 13.0
        val ts = (12f + t * 3f) * dens
        text.textSize = ts
        textBg.textSize = ts
        textBg.strokeWidth = 3f * dens
        text.color = 0xFFFFFFFF.toInt()
        val margin = 40f * dens   // запас за краем экрана, за которым точки не рисуются

        for (p in d.points) {
            pj.toPixels(GeoPoint(p.lat, p.lon), pt)
            // The margin exceeds the largest radius of 11 dp, so circles cut by the screen edge
            // are still drawn.
            if (pt.x < -margin || pt.y < -margin || pt.x > map.width + margin || pt.y > map.height + margin) continue
            c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r, fill)
            c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r, ring)
            if (showLabels && p.name.isNotBlank()) {
                // This t hides the zoom factor t for the rest of the block.
                val t = shorten(p.name)
                val tx = pt.x.toFloat() + r + 4 * dens
                // Moving the baseline down by a third of the text size roughly centres the text on
                // the circle.
                val ty = pt.y.toFloat() + ts / 3f
                c.drawText(t, tx, ty, textBg)
                c.drawText(t, tx, ty, text)
            }
        }
    }

    /**
     * A 40-character name becomes its first 33 characters plus an ellipsis, 34 in all.
     */
    private fun shorten(s: String) = if (s.length > 34) s.take(33) + "…" else s

    /** Найти объект под пальцем → описание (полигон — только если тап внутри). */
    fun hit(map: MapView, geo: GeoPoint): OsmInfo? {
        val d = data
        if (d.isEmpty) return null
        val pj = map.projection
        val radius = 24f * map.resources.displayMetrics.density
        val tap = Point(); pj.toPixels(geo, tap)

        // bestDist starts at the radius, so only points strictly closer than 24 dp qualify.
        var best: OsmPoint? = null; var bestDist = radius
        val pt = Point()
        for (p in d.points) {
            pj.toPixels(GeoPoint(p.lat, p.lon), pt)
            val dx = (pt.x - tap.x).toFloat(); val dy = (pt.y - tap.y).toFloat()
            val dist = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
            if (dist < bestDist) { bestDist = dist; best = p }
        }
        // A point hit always wins over any zone under the tap.
        best?.let { return OsmDescribe.describe(layer, it.kind, it.name) }

        // Полигон — тап внутри него, среди подходящих берём наименьший по габаритам
        var bestArea: OsmArea? = null; var bestArea_size = Double.MAX_VALUE
        for (a in d.areas) {
            // The test works in degrees, not pixels, so a zone counts only if the tap is truly
            // inside it.
            if (contains(a.pts, geo.latitude, geo.longitude)) {
                // The bounding-box area in degrees squared; taking the smallest picks the
                // innermost of nested zones.
                val size = (a.pts.maxOf { it[0] } - a.pts.minOf { it[0] }) * (a.pts.maxOf { it[1] } - a.pts.minOf { it[1] })
                if (size < bestArea_size) { bestArea_size = size; bestArea = a }
            }
        }
        return bestArea?.let { OsmDescribe.describe(layer, it.kind, it.name) }
    }

    /** Тест точки в полигоне (ray casting); pts — [[lat,lon]…]. */
    private fun contains(poly: List<DoubleArray>, lat: Double, lon: Double): Boolean {
        var inside = false
        // j trails i and starts at the last vertex, so the closing edge is tested without
        // repeating the first point.
        var j = poly.size - 1
        for (i in poly.indices) {
            val yi = poly[i][0]; val xi = poly[i][1]
            val yj = poly[j][0]; val xj = poly[j][1]
            // A toggle happens when the edge crosses the tap's latitude and the crossing lies east
            // of the tap. Crossing means yi differs from yj, so the division is never by zero.
            if (((yi > lat) != (yj > lat)) && (lon < (xj - xi) * (lat - yi) / (yj - yi) + xi)) inside = !inside
            j = i
        }
        return inside
    }
}
