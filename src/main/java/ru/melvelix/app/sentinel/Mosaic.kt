/*
 * Assembles one band of several scenes into a single raster laid out for the target. For each
 * scene carrying the band, read picks a pyramid level for the target resolution and hands one
 * shared output buffer to fill, which writes only pixels whose samples are all still zero, so
 * earlier scenes keep priority. fill maps a coarse grid of target points through
 * latitude/longitude into UTM scene pixels, reads just the window around cells that still have
 * holes, and copies samples pixel by pixel.
 */
package ru.melvelix.app.sentinel

import ru.melvelix.app.mapimport.geo.Ellipsoid
import ru.melvelix.app.mapimport.geo.TransverseMercator
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Собирает из сцен единое полотно под [Target].
 *
 * Смешения сцен нет: первая сцена, заполнившая пиксель, его и оставляет, следующие
 * лишь закрывают пропуски. Координаты сцены считаются в узлах сетки с шагом [STEP]
 * и билинейно интерполируются внутри ячеек.
 */
object Mosaic {

  private const val STEP = 16

  /** Полотно с чередованием отсчётов: индекс (y * w + x) * samples + s; без подходящих сцен — нули. */
  fun read(scenes: List<Stac.Scene>, key: String, target: Target): IntArray {
    var out: IntArray? = null
    for (sc in scenes) {
      val href = sc.bands[key]?.href ?: continue
      val cog = CogReader.open(href)
      val li = cog.levelFor(target.metersPerPixel)
      val samples = cog.levels[li].samples
      // The buffer is created by the first scene that has the band, so its level's sample count
      // sets the layout for all later scenes.
      val buf = out ?: IntArray(target.w * target.h * samples).also { out = it }
      fill(cog, li, sc.epsg, target, buf, samples)
    }
    // With no matching scene this is w*h zeros, one sample per pixel.
    return out ?: IntArray(target.w * target.h)
  }

  private fun fill(cog: CogReader, level: Int, epsg: Int, t: Target, out: IntArray, spp: Int) {
    // EPSG 326zz is UTM north and 327zz is UTM south, with zz the zone: 32737 gives zone 37,
    // south.
    val utm = epsg % 100
    val north = epsg / 100 == 326
    if (epsg / 100 != 326 && epsg / 100 != 327) return // не UTM — пропускаем
    val tmA = TransverseMercator.utm(Ellipsoid.WGS84, utm, north)
    val m = cog.pixelSize(level)
    val my = cog.pixelSizeY(level)

    // Mesh ячеек: (cellW+1)×(cellH+1) вершин, пиксель сцены для каждой.
    val gw = (t.w + STEP - 1) / STEP + 1
    // With t.w = 100 there are 7 cells and 8 vertices; the last vertex sits at x = 112, past the
    // canvas edge.
    val gh = (t.h + STEP - 1) / STEP + 1
    val sx = DoubleArray(gw * gh)
    val sy = DoubleArray(gw * gh)
    val ll = DoubleArray(2)
    val xy = DoubleArray(2)
    for (gy in 0 until gh) for (gx in 0 until gw) {
      t.toLatLon(gx.toDouble() * STEP, gy.toDouble() * STEP, ll)
      tmA.forward(ll[0], ll[1], xy)
      // Rows count downward from originY, because projected Y grows northward.
      sx[gy * gw + gx] = (xy[0] - cog.originX) / m
      sy[gy * gw + gx] = (cog.originY - xy[1]) / my
    }

    // Окно чтения охватывает только ячейки с пропусками.
    var minX = Double.MAX_VALUE;  var minY = Double.MAX_VALUE
    var maxX = -Double.MAX_VALUE; var maxY = -Double.MAX_VALUE
    val cellW = (t.w + STEP - 1) / STEP
    val cellH = (t.h + STEP - 1) / STEP
    for (j in 0 until cellH) for (i in 0 until cellW) {
      if (!cellHasHole(out, t, i, j, spp)) continue
      val c0 = j * gw + i
      intArrayOf(c0, c0 + 1, c0 + gw, c0 + gw + 1).forEach { v ->
        minX = min(minX, sx[v]); maxX = max(maxX, sx[v])
        minY = min(minY, sy[v]); maxY = max(maxY, sy[v])
      }
    }
    if (minX == Double.MAX_VALUE) return // пропусков нет — окно не читаем
    val lvl = cog.levels[level]
    // One pixel of padding on each side, clamped to the level bounds.
    val ox = max(0, floor(minX).toInt() - 1)
    val oy = max(0, floor(minY).toInt() - 1)
    val x1 = min(lvl.width, ceil(maxX).toInt() + 1)
    val y1 = min(lvl.height, ceil(maxY).toInt() + 1)
    // The window is empty when every hole maps outside this scene.
    if (ox >= x1 || oy >= y1) return
    val ww = x1 - ox; val wh = y1 - oy
    val win = cog.readWindow(level, ox, oy, ww, wh)

    // Пустые пиксели заполняем из окна; заполненные не трогаем.
    for (py in 0 until t.h) {
      // fy is the pixel centre's fraction within its cell: py = 20 gives j = 1 and fy = 4.5/16 ≈
      // 0.28.
      val j = py / STEP; val fy = (py + 0.5 - j * STEP) / STEP
      for (px in 0 until t.w) {
        val at = (t.w * py + px) * spp
        if (hasData(out, at, spp)) continue
        val i = px / STEP; val fx = (px + 0.5 - i * STEP) / STEP
        val c0 = j * gw + i
        val gx = lerp2(sx[c0], sx[c0 + 1], sx[c0 + gw], sx[c0 + gw + 1], fx, fy)
        val gy = lerp2(sy[c0], sy[c0 + 1], sy[c0 + gw], sy[c0 + gw + 1], fx, fy)
        val wx = floor(gx).toInt() - ox
        val wy = floor(gy).toInt() - oy
        // Pixels that fall outside the window stay empty, so a later scene can fill them.
        if (wx < 0 || wy < 0 || wx >= ww || wy >= wh) continue
        val src = (wy * ww + wx) * spp
        if (hasData(win, src, spp)) win.copyInto(out, at, src, src + spp)
      }
    }
  }

  private fun cellHasHole(out: IntArray, t: Target, i: Int, j: Int, spp: Int): Boolean {
    for (y in j * STEP until min(t.h, (j + 1) * STEP))
      for (x in i * STEP until min(t.w, (i + 1) * STEP))
        if (!hasData(out, (t.w * y + x) * spp, spp)) return true
    return false
  }

  /**
   * A pixel counts as filled if any of its spp samples is nonzero.
   */
  private fun hasData(a: IntArray, at: Int, spp: Int): Boolean {
    for (s in 0 until spp) if (a[at + s] != 0) return true
    return false
  }

  /**
   * a and b are the top corners, c and d the bottom ones.
   */
  private fun lerp2(a: Double, b: Double, c: Double, d: Double, fx: Double, fy: Double): Double {
    val top = a + (b - a) * fx
    val bot = c + (d - c) * fx
    return top + (bot - top) * fy
  }
}
