package ru.melvelix.app.kvmap

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF

import org.osmdroid.tileprovider.MapTileProviderBase
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.TilesOverlay

import ru.melvelix.app.data.MapAlign

/**
 * Слой подложки с ручной привязкой: рисует тайлы стандартного [org.osmdroid.views.overlay.TilesOverlay]
 * со сдвигом, масштабом и поворотом из [align].
 *
 * Вьюпорт тайлов (protected mViewPort) расширяется под трансформацию, чтобы повёрнутая и масштабированная
 * подложка не оставляла пустых углов на экране.
 */
class AlignedTilesOverlay(
    provider: MapTileProviderBase,
    ctx: Context,
    private val anchor: GeoPoint,
) : TilesOverlay(provider, ctx) {

    /** Текущая привязка; может меняться на лету, метод draw читает её каждый кадр. */
    @Volatile
    var align: MapAlign = MapAlign()

    /** Переиспользуемые точки для пиксельных проекций — так в draw() не плодим мусор каждый кадр. */
    private val pAnchor = Point()
    private val pShift = Point()
    private val shifted = GeoPoint(0.0, 0.0)

    private val matrix = Matrix()
    private val inverse = Matrix()
    private val box = RectF()

    override fun draw(c: Canvas, proj: Projection) {
        val a = align
        // An identity alignment skips the matrix and viewport work and draws exactly as the base
        // overlay does.
        if (a.identity) {
            super.draw(c, proj)
            return
        }
        // build() must run before expand(), because expand() inverts the matrix that build()
        // fills.
        build(proj, a)
        // Берём стандартный расчёт вьюпорта тайлов и расширяем его под трансформацию.
        setViewPort(c, proj)
        // This must come after setViewPort(), since it only grows the rectangle setViewPort() just
        // computed.
        expand(proj)
        c.save()
        c.concat(matrix)
        // Tiles are drawn under the concatenated matrix, so mViewPort is in pre-transform pixel
        // coordinates.
        drawTiles(c, proj, proj.zoomLevel, mViewPort)
        c.restore()
    }

    /** Сдвиг якоря в точку [shifted], затем масштаб и поворот вокруг этой точки. */
    private fun build(proj: Projection, a: MapAlign) {
        proj.toPixels(anchor, pAnchor)
        shifted.setCoords(anchor.latitude + a.dLat, anchor.longitude + a.dLon)
        proj.toPixels(shifted, pShift)
        val cx = pShift.x.toFloat()
        val cy = pShift.y.toFloat()

        matrix.reset()
        // The order is translate, then scale, then rotate. The anchor's pixel lands on the shifted
        // point, and scale and rotation pivot there, so that point stays fixed. Example: anchor at
        // (100,100) and shifted point at (110,90) give a translation of (10,-10).
        matrix.postTranslate(cx - pAnchor.x, cy - pAnchor.y)
        matrix.postScale(a.scale, a.scale, cx, cy)
        matrix.postRotate(a.rotDeg, cx, cy)
    }

    /**
     * Расширяет вьюпорт тайлов: прямоугольник экрана переводится обратной матрицей в координаты до concat(matrix),
     * и вьюпорт растягивается на выступающие части; сжиматься он не может.
     */
    private fun expand(proj: Projection) {
        val r = proj.intrinsicScreenRect
        box.set(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat())
        // A singular matrix, for example scale 0, has no inverse, so the viewport stays as
        // setViewPort() left it.
        if (!matrix.invert(inverse)) return
        inverse.mapRect(box)

        // +2 запаса с каждой стороны.
        val pad = 2
        // Each side grows by how far the mapped box sticks out past the screen (never negative)
        // plus 2 px. Example: r.left 0 and box.left -37.5 give 39.5, which truncates to 39.
        val il = (pad + (r.left - box.left).coerceAtLeast(0f)).toLong()
        val it = (pad + (r.top - box.top).coerceAtLeast(0f)).toLong()
        val ir = (pad + (box.right - r.right).coerceAtLeast(0f)).toLong()
        val ib = (pad + (box.bottom - r.bottom).coerceAtLeast(0f)).toLong()
        mViewPort.set(mViewPort.left - il, mViewPort.top - it, mViewPort.right + ir, mViewPort.bottom + ib)
    }
}
