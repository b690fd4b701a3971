/*
 * Draws catalog stars, optional constellation lines and solar-system bodies on an osmdroid map at
 * their sub-stellar points: latitude is declination and longitude is right ascension minus
 * Greenwich apparent sidereal time. Each draw reads the current time, brings star positions to
 * that date through SkyMath, projects them with its own Web Mercator formula anchored at the pixel
 * of (0, 0), and records what it drew for hit(). Drawing happens only between start() and stop().
 * Each draw reposts a Choreographer callback that invalidates the map, with a delay set by how
 * fast the sky slides across the screen.
 */
package ru.melvelix.app.sky

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.Choreographer
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import ru.melvelix.app.mapimport.geo.WebMercator

/**
 * Звёздное небо на карте: звёзды, линии созвездий и светила рисуются в своих подзвёздных
 * точках на текущий момент, пока оверлей запущен.
 */
class SubStellarOverlay(private val map: MapView) : Overlay() {
    /** Предельная звёздная величина для прорисовки. */
    var magLimit = 6f
    var showConstellations = false
    var showBodies = true

    /**
     * Gates both draw() and the frame callback; stop() also removes any pending callback so no
     * further invalidation is queued.
     */
    private var running = false
    private val density = map.resources.displayMetrics.density
    /**
     * Shared output of project() and place(); callers must read it before the next projection
     * overwrites it.
     */
    private val pt = Point()
    private val pt2 = Point()
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFF6D494"); textSize = 11.5f * density; setShadowLayer(2.5f, 0f, 1f, Color.BLACK)
    }
    private val labelDim = Paint(label).apply { color = Color.parseColor("#CCE8D8B0"); textSize = 10f * density }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(190, 0xF3, 0xD2, 0x7A); strokeWidth = 1.6f * density; style = Paint.Style.STROKE
    }
    private val bodyRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.BLACK; strokeWidth = 1.5f
    }
    private val bodyText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 13f * density; isFakeBoldText = true; setShadowLayer(3f, 0f, 1f, Color.BLACK)
    }

    /**
     * Only one invalidate is posted here; draw() keeps the loop going by rescheduling the frame
     * callback.
     */
    fun start() { running = true; map.postInvalidate() }
    fun stop() { running = false; Choreographer.getInstance().removeFrameCallback(frame) }
    override fun onDetach(mapView: MapView) { stop(); super.onDetach(mapView) }

    /**
     * Set at the start of each draw(); project() is only valid after that setup.
     */
    private var worldPx = 0.0
    private var originX = 0.0
    private var originY = 0.0

    /**
     * Latitude is clamped so the logarithm stays finite near the poles. Latitude 0 gives my = 0,
     * so y = originY; longitude 180 gives x = originX + worldPx / 2.
     */
    private fun project(lat: Double, lon: Double) {
        val s = sin(lat.coerceIn(-WebMercator.MAX_LAT, WebMercator.MAX_LAT) * PI / 180.0)
        val my = -ln((1 + s) / (1 - s)) / (4 * PI)
        pt.x = (originX + lon / 360.0 * worldPx).toInt()
        pt.y = (originY + my * worldPx).toInt()
    }

    /** Проецирует точку и переносит её на копию мира у экрана; true — если она видна с запасом margin. */
    private fun place(lat: Double, lon: Double, c: Canvas, margin: Int): Boolean {
        project(lat, lon)
        val w = worldPx.toInt()
        // Shifts by whole world widths toward the canvas, stopping before the copy would pass the
        // far edge. With a 1080 px canvas, worldPx 512 and margin 20, x = -600 becomes -88 and
        // then 424.
        while (pt.x < -margin && pt.x + w <= c.width + margin) pt.x += w
        while (pt.x > c.width + margin && pt.x - w >= -margin) pt.x -= w
        return pt.x >= -margin && pt.x <= c.width + margin && pt.y >= -margin && pt.y <= c.height + margin
    }

    /** Занятые ячейки сетки подписей 90dp на 18dp. */
    private val occupied = HashSet<Long>()
    /**
     * Packs the grid column into the high 32 bits and the row into the low 32 bits. add() returns
     * false for a taken cell, so the label drawn first in a cell wins.
     */
    private fun claim(x: Int, y: Int): Boolean =
        occupied.add(((x / (90 * density)).toLong() shl 32) or ((y / (18 * density)).toLong() and 0xffffffffL))

    /**
     * Cached positions are reused within one day of preparedJd. Proper motion is applied in the
     * J2000 frame first, and the result is then precessed to jd.
     */
    private fun prepare(s: SkyStar, jd: Double, year: Double) {
        if (abs(jd - s.preparedJd) <= 1.0) return
        val (r1, d1) = SkyMath.properMotion(s.ra, s.dec, s.pmRa, s.pmDec, year - 2000.0)
        val (r, d) = SkyMath.precess(r1, d1, jd)
        s.raDate = r; s.decDate = d; s.preparedJd = jd
    }

    /** Объекты, нарисованные в этом кадре, и их экранные координаты — для [hit]. */
    private var hitObj = arrayOfNulls<Any>(0)
    private var hitX = IntArray(0)
    private var hitY = IntArray(0)
    private var hitCount = 0

    private var bodies: List<SkyBody> = emptyList()
    private var bodiesJd = 0.0

    /**
     * Only invalidates; the next draw() decides when to fire again.
     */
    private val frame = Choreographer.FrameCallback { if (running) map.postInvalidate() }

    override fun draw(c: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow || !running) return
        val jd = SkyMath.julianDate(SkyCatalog.nowMs())
        val gast = SkyMath.gast(jd)
        // Approximate year from Julian years of 365.25 days since J2000, used as the proper-motion
        // span.
        val year = 2000.0 + (jd - SkyMath.JD_J2000) / 365.25

        val projection = mapView.projection
        val z = mapView.zoomLevelDouble
        worldPx = projection.worldMapSize.toDouble()
        if (worldPx <= 0.0) return
        // Пиксель точки (0, 0) — начало отсчёта собственной проекции
        val ll = GeoPoint(0.0, 0.0)
        projection.toPixels(ll, pt)
        originX = pt.x.toDouble(); originY = pt.y.toDouble()

        val stars = SkyCatalog.stars
        if (hitObj.size < stars.size + 16) {
            hitObj = arrayOfNulls(stars.size + 16)
            hitX = IntArray(stars.size + 16); hitY = IntArray(stars.size + 16)
        }
        hitCount = 0
        // Label cells are claimed anew each frame.
        occupied.clear()
        // Линии сначала, чтобы звёзды и метки лежали над ними.
        if (showConstellations) {
            SkyCatalog.lines.forEach {
                prepare(it.a, jd, year); prepare(it.b, jd, year)
                // Lines with an end within 5° of a pole are skipped, because Mercator stretches
                // them enormously.
                if (abs(it.a.decDate) > 85 || abs(it.b.decDate) > 85) return@forEach
                if (place(it.a.decDate, SkyMath.normLon(it.a.raDate - gast), c, 100_000)) {
                    val ax = pt.x; val ay = pt.y
                    project(it.b.decDate, SkyMath.normLon(it.b.raDate - gast))
                    // Moves the second end to within half a world of the first, so lines crossing
                    // the antimeridian take the short way. With worldPx 1024, ax 1000 and bx 30,
                    // bx becomes 1054.
                    while (pt.x - ax > worldPx / 2) pt.x -= worldPx.toInt()
                    while (ax - pt.x > worldPx / 2) pt.x += worldPx.toInt()
                    c.drawLine(ax.toFloat(), ay.toFloat(), pt.x.toFloat(), pt.y.toFloat(), linePaint)
                }
            }
        }
        val zoom = z
        // Пороги звёздной величины для подписей по масштабу.
        val nameMag = when {
            zoom < 3 -> 1.5f; zoom < 4 -> 2.5f; zoom < 5 -> 3.5f; else -> 6.5f
        }
        val bayerMag = when {
            // -99 means no Bayer labels below zoom 5.
            zoom < 5 -> -99f; zoom < 7 -> 3.5f; else -> 5f
        }
        for (s in stars) {
            // The loop ends at the first star fainter than magLimit, which relies on
            // SkyCatalog.stars being ordered brightest first.
            if (s.mag > magLimit) break
            prepare(s, jd, year)
            if (!place(s.decDate, SkyMath.normLon(s.raDate - gast), c, 20)) continue
            // 0 marks "not computed yet"; bvColor always returns an opaque colour, which is never
            // 0.
            if (s.color == 0) s.color = bvColor(s.bv)
            // Радиус точки по звёздной величине, от 0.9 до 5dp.
            val r = (4.2 * 10.0.pow(-0.085 * s.mag)).toFloat().coerceIn(0.9f, 5f) * density
            dot.color = s.color
            dot.alpha = if (s.mag > 4.5f) 170 else 255
            c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r, dot)
            // Подпись — только если ячейка сетки ещё свободна.
            val search = if (s.name != null && s.mag <= nameMag) s.name
            else if (s.bayer != null && s.mag <= bayerMag) s.bayer else null
            // Only labelled stars claim a cell, so unlabelled dots never block a later label.
            if (search != null && claim(pt.x, pt.y)) {
                c.drawText(search, pt.x + r + 3 * density, pt.y + 4 * density,
                    if (search === s.name) label else labelDim)
            }
            // Every drawn star is recorded for hit(), whether or not it got a label.
            hitObj[hitCount] = s; hitX[hitCount] = pt.x; hitY[hitCount] = pt.y; hitCount++
        }
        // Светила пересчитываются не чаще раза в минуту.
        if (showBodies) {
            // 1/1440 of a day is one minute.
            if (abs(jd - bodiesJd) > 1.0 / 1440) { bodies = SkyBodies.all(jd); bodiesJd = jd }
            for (b in bodies) {
                if (!place(b.dec, b.ra.let { SkyMath.normLon(it - gast) }, c, 60)) continue
                val sun = b.key == "sun"; val moon = b.key == "moon"
                val r = (if (sun) 9f else if (moon) 8f else 5.5f) * density
                // The glow fades from alpha 150 of the body colour to transparent, over 4× the
                // radius for the sun and 3× for other bodies.
                glow.shader = RadialGradient(pt.x.toFloat(), pt.y.toFloat(), r * (if (b.key == "sun") 4f else 3f),
                    intArrayOf(Color.argb(150, Color.red(b.color), Color.green(b.color), Color.blue(b.color)), 0),
                    null, Shader.TileMode.CLAMP)
                c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r * (if (b.key == "sun") 4f else 3f), glow)
                dot.color = b.color; dot.alpha = 255
                c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r, dot)
                c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r, bodyRing)
                c.drawText("${b.symbol} ${b.name}", pt.x + r + 5f * density, pt.y + 5f * density, bodyText)
                if (hitCount < hitObj.size) { hitObj[hitCount] = b; hitX[hitCount] = pt.x; hitY[hitCount] = pt.y; hitCount++ }
            }
        }
        // Частота перерисовки — по скорости смещения неба на экране; при быстром смещении — каждый кадр.
        val degPerPx = SkyMath.ROTATION_DEG_PER_SEC * worldPx / 360.0
        val period = when {
            degPerPx >= 30 -> 0L
            else -> kotlin.math.min(10_000L, maxOf(16L, (500 / degPerPx).toLong()))
        }
        // Removing first keeps at most one callback pending.
        Choreographer.getInstance().removeFrameCallback(frame)
        if (period == 0L) Choreographer.getInstance().postFrameCallback(frame)
        else Choreographer.getInstance().postFrameCallbackDelayed(frame, period)
    }

    /** Ближайший объект в пикселях вблизи (x, y); светила предпочтительнее звёзд, из звёзд — яркие. */
    fun hit(x: Float, y: Float): Any? {
        // Only objects within a 24dp square around the touch are considered.
        val r = 24 * density
        var best: Any? = null; var bestD = Double.MAX_VALUE
        for (i in 0 until hitCount) {
            val dx = hitX[i] - x; val dy = hitY[i] - y
            if (abs(dx) > r || abs(dy) > r) continue
            val o = hitObj[i]
            // Stars get a squared-distance penalty of 400 + 60·mag, while bodies get none. A
            // magnitude-1 star 5 px away scores 485, so a body 20 px away (400) wins.
            val d = dx * dx + dy * dy + (if (o is SkyStar) o.mag * 60 + 400.0 else 0.0)
            if (d < bestD) { bestD = d; best = o }
        }
        return best
    }

    /** Подзвёздная точка объекта: (широта, долгота). */
    fun zenithOf(o: Any): Pair<Double, Double> {
        // Uses sidereal time at the current moment, but star and body coordinates come from the
        // last draw.
        val gast = SkyMath.gast(SkyMath.julianDate(SkyCatalog.nowMs()))
        return when (o) {
            is SkyStar -> o.decDate to SkyMath.normLon(o.raDate - gast)
            is SkyBody -> o.dec to SkyMath.normLon(o.ra - gast)
            else -> 0.0 to 0.0
        }
    }

    /** Цвет звезды по показателю B-V: линейная интерполяция между опорными цветами. */
    private fun bvColor(bv: Float?): Int {
        // A missing B-V is treated as 0.3.
        val t = (bv ?: 0.3f).coerceIn(-0.4f, 2.0f)
        // Опорные значения B-V и соответствующие им цвета.
        val stops = floatArrayOf(-0.4f, 0.0f, 0.3f, 0.6f, 0.9f, 1.4f, 2.0f)
        val rgb = intArrayOf(
            0xFF9BB0FF.toInt(), 0xFFCAD7FF.toInt(), 0xFFF8F7FF.toInt(), 0xFFFFF4EA.toInt(),
            0xFFFFE2B4.toInt(), 0xFFFFC882.toInt(), 0xFFFFA064.toInt()
        )
        for (i in 1 until stops.size) {
            if (t <= stops[i]) {
                // t = 0.45 lies between 0.3 and 0.6, so f = 0.5. Red 248 and 255 give 251, and
                // blue 255 and 234 give 244.
                val f = (t - stops[i - 1]) / (stops[i] - stops[i - 1])
                fun ch(shift: Int) = (((rgb[i - 1] shr shift) and 0xFF) * (1 - f) +
                    ((rgb[i] shr shift) and 0xFF) * f).toInt()
                return Color.rgb(ch(16), ch(8), ch(0))
            }
        }
        return rgb.last()
    }
}
