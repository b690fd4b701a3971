package ru.melvelix.app.sentinel

import android.content.Context
import java.io.File
import java.io.IOException
import ru.melvelix.app.data.UserMap
import ru.melvelix.app.data.UserMaps
import ru.melvelix.app.mapimport.MbtilesSink
import ru.melvelix.app.mapimport.TileSink
import ru.melvelix.app.mapimport.Tiler
import ru.melvelix.app.mapimport.geo.WebMercator

/**
 * Экспорт снимка спутникового среза в MBTiles через [TileSink]/[Tiler] импорта.
 * Сохранённую карту отдаёт [UserMaps.register] — дальше она открывается, включается
 * и удаляется как любая другая пользовательская карта.
 */
object SentinelExport {

    /** Сколько обзорных уровней строить ниже родного зума. */
    private const val DEPTH = 4

    /** Потолок числа плиток, чтобы вдруг не подвесить телефон на огромной области. */
    private const val MAX_TILES = 600

    /** Название, под которым срез станет картой. */
    fun name(spec: LayerSpec): String {
        val d = spec.date
        val local = if (spec.product.isIndex) {
            if (spec.local) ", местный контраст" else ", шкала"
        } else {
            ""
        }
        // Expects spec.date as "YYYY-MM-DD" and shows it as DD.MM.YYYY. A shorter string makes
        // substring throw.
        return "Sentinel · ${spec.product.title}$local · ${d.substring(8, 10)}.${d.substring(5, 7)}.${d.take(4)}"
    }

    /**
     * Считает срез по прямоугольнику экрана и кладёт в [UserMaps]. Блокирующий — звать вне
     * главного потока. [progress] получает (готово, всего) — для полоски в UI.
     */
    fun save(
        ctx: Context,
        spec: LayerSpec,
        west: Double,
        south: Double,
        east: Double,
        north: Double,
        progress: (Int, Int) -> Unit,
    ): UserMap {
        val lat = (south + north) / 2
        // NDRE and NDMI pass 20.0 to nativeZoom instead of 10.0.
        val maxNative = if (spec.product == Product.NDRE || spec.product == Product.NDMI) 20.0 else 10.0
        val native = Tiler.nativeZoom(maxNative, lat)
        // Overviews never go below zoom 10. For example, native 15 gives min 11, and native 12
        // gives min 10, so only two overview levels.
        val min = maxOf(10, native - DEPTH)

        var x0 = tileX(west, native)
        var x1 = tileX(east, native)
        var y0 = tileY(north, native) // в меркаторе север — меньший y
        var y1 = tileY(south, native)
        // Counts native-zoom tiles only, before any file is created. For example, 20 × 30 = 600
        // still passes.
        val total = (x1 - x0 + 1) * (y1 - y0 + 1)
        if (total > MAX_TILES) {
            throw IOException("область велика для сохранения ($total тайлов) — приближьте карту")
        }

        // nanoTime in the name keeps simultaneous exports from sharing one temp file.
        val tmp = File(ctx.cacheDir, "sentinel-${System.nanoTime()}.mbtiles")
        val sink = MbtilesSink(tmp)
        try {
            // Сохраняем только тайлы с данными — полностью пустые не пишем.
            var done = 0
            var sentTiles = 0
            for (y in y0..y1) for (x in x0..x1) {
                val px = Render.tile(spec, native, x, y, WebMercator.TILE)
                // An all-zero pixel array is a fully transparent tile.
                if (px.any { it != 0 }) {
                    sink.put(native, x, y, px)
                    sentTiles++
                }
                // Skipped tiles count too, so progress ends exactly at total. Overview tiles are
                // not reported.
                progress(++done, total)
            }

            // Ни одной плитки с данными — сохранять нечего.
            if (sentTiles == 0) {
                throw IOException("над этой областью в выбранную дату снимка нет")
            }

            // Обзорные уровни от native-1 до min собираем из детей по 2×2.
            if (min <= native - 1) {
                var coarse = native - 1
                while (true) {
                    // Floor-halving maps the child range onto its parent range. For example, x
                    // 101..104 becomes 50..52.
                    x0 = Math.floor(x0 / 2.0).toInt()
                    x1 = Math.floor(x1 / 2.0).toInt()
                    y0 = Math.floor(y0 / 2.0).toInt()
                    y1 = Math.floor(y1 / 2.0).toInt()
                    for (y in y0..y1) for (x in x0..x1) {
                        // When downsample returns null, nothing is written for that parent.
                        val px = Tiler.downsample(sink, coarse + 1, x * 2, y * 2) ?: continue
                        sink.put(coarse, x, y, px)
                    }
                    if (coarse == min) break
                    coarse--
                }
            }

            val name = name(spec)
            sink.finish(name, min, native, west, south, east, north)
            return UserMaps.register(
                ctx,
                name,
                "mbtiles",
                tmp,
                "Sentinel-2 · Copernicus ${spec.date.take(4)}",
            )
        } catch (e: Throwable) {
            // Any failure, including the empty-area one, discards the temp file. runCatching keeps
            // a close error from replacing the original exception.
            runCatching { sink.close() }
            tmp.delete()
            throw e
        }
    }

    private fun tileX(lon: Double, z: Int): Int = Math.floor(WebMercator.lonToX(lon, z) / WebMercator.TILE).toInt()

    private fun tileY(lat: Double, z: Int): Int = Math.floor(WebMercator.latToY(lat, z) / WebMercator.TILE).toInt()
}
