/*
 * Draws a scan result on an osmdroid map. The heat bitmap is scaled into the screen rectangle
 * between the north-west and south-east bound corners, at the alpha set in heatAlpha. Then every
 * isoline segment is projected and stroked in its level colour. Finally each anomaly gets a
 * translucent filled circle with an opaque ring. The paints are created once and restyled for each
 * item.
 */
package ru.melvelix.app.archeoscan

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/** Оверлей скана на карте: теплокарта (bitmap на bbox) + изолинии + аномалии. */
class ScanOverlay(private val result: ArcheoScan.Result) : Overlay() {

    var heatAlpha = 150
    private val heatPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val dotFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val dotRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4f }

    override fun draw(c: Canvas, map: MapView, shadow: Boolean) {
        // Only the non-shadow pass draws, so each frame paints the layers once.
        if (shadow) return
        val proj = map.projection
        val p1 = proj.toPixels(GeoPoint(result.bounds.latNorth, result.bounds.lonWest), null)
        val p2 = proj.toPixels(GeoPoint(result.bounds.latSouth, result.bounds.lonEast), null)
        // Paint alpha runs from 0 to 255; the default of 150 lets the map show through the heat
        // layer.
        heatPaint.alpha = heatAlpha
        // A null source rectangle draws the whole bitmap into the projected corner rectangle.
        c.drawBitmap(result.heat, null, Rect(p1.x, p1.y, p2.x, p2.y), heatPaint)

        // Изолинии
        val tmp = Point()
        for (iso in result.isolines) {
            linePaint.color = ArcheoScan.LCOLORS[iso.colorIndex]
            // Levels 3 and above are drawn thicker than the lower ones.
            linePaint.strokeWidth = if (iso.colorIndex >= 3) 4.5f else 3f
            for ((g1, g2) in iso.segs) {
                // One Point is reused, so the first end's x and y are copied out before the second
                // projection overwrites tmp.
                proj.toPixels(g1, tmp); val x1 = tmp.x; val y1 = tmp.y
                proj.toPixels(g2, tmp)
                c.drawLine(x1.toFloat(), y1.toFloat(), tmp.x.toFloat(), tmp.y.toFloat(), linePaint)
            }
        }
        // Аномалии – полупрозрачные точки с кольцом
        for (a in result.anomalies) {
            proj.toPixels(GeoPoint(a.lat, a.lon), tmp)
            // 0x55FF2E63 fits in an Int, but 0xFFFF2E63 exceeds Int range, so Kotlin types it as
            // Long and it needs toInt.
            dotFill.color = 0x55FF2E63
            c.drawCircle(tmp.x.toFloat(), tmp.y.toFloat(), 16f, dotFill)
            dotRing.color = 0xFFFF2E63.toInt()
            c.drawCircle(tmp.x.toFloat(), tmp.y.toFloat(), 16f, dotRing)
        }
    }
}
