/*
 * Copies tiles from an OruxMaps SQLite database into an MBTiles sink, then fills zoom gaps between
 * the lowest and highest stored levels. The XML is parsed first to pick the layers usable as Web
 * Mercator tiles. Each layer's rows are shifted to absolute addresses and written raw, and their
 * keys are collected per zoom in perZoom. Those key sets then drive a downward pass that builds
 * each missing level from the one above.
 */
package ru.melvelix.app.mapimport

import android.database.sqlite.SQLiteDatabase
import java.io.File
import ru.melvelix.app.mapimport.geo.WebMercator

/**
 * Конвертер OruxMaps: xml-описание + sqlite-тайлы → MBTiles.
 *
 * Переносим только слои в сетке Меркатора WGS 84, выровненные по тайлам
 * и с тайлами 256; для остальных сообщаем, в какой они проекции. Тайлы
 * кладём как есть, без перекодирования.
 *
 * Недостающие уровни пирамиды между крайними зумами достраиваем свёрткой.
 */
object OruxConverter {
    /**
     * Zoom range and bounds of the produced tileset; the bounds are the union of all usable
     * layers.
     */
    class Result(
        val name: String,
        val minZoom: Int,
        val maxZoom: Int,
        val west: Double,
        val south: Double,
        val east: Double,
        val north: Double,
    )

    fun convert(
        xml: File,
        db: File,
        sink: MbtilesSink,
        progress: (done: Int, total: Int) -> Unit,
        cancelled: () -> Boolean,
    ): Result {
        val map = OruxMap.parse(xml.readBytes())
        val usable = map.layers.filter { it.isMercator && it.isWgs84 && it.alignedToTiles && it.chunkSize == WebMercator.TILE }
        if (usable.isEmpty()) {
            // The error names only the first layer's projection and datum.
            val layer = map.layers.first()
            throw ImportException(
                "слои этой карты OruxMaps в проекции «${layer.projection}», датум «${layer.datum}» — " +
                    "переносим только карты в сетке Меркатора WGS 84 (их делают Mobile Atlas Creator и сама OruxMaps)",
            )
        }

        val dbh = SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY)
        val perZoom = HashMap<Int, HashSet<Long>>()
        /**
         * Counts chunks, not stored rows, so progress may end below or above total; the floor of 1
         * keeps total nonzero.
         */
        val total = usable.sumOf { it.xChunks * it.yChunks }.coerceAtLeast(1)
        var done = 0
        try {
            for (layer in usable) {
                // Адреса тайлов в бд бывают абсолютными либо отсчитанными от начала
                // слоя (тогда смещаем на originX/originY). Различаем по минимальному x.
                val minX = dbh.rawQuery("SELECT MIN(x) FROM tiles WHERE z=?", arrayOf(layer.z.toString()))
                    .use { if (it.moveToFirst() && !it.isNull(0)) it.getInt(0) else 0 }
                // For example, with originX=100 and xChunks=8, minX=100 is taken as absolute,
                // while minX=0 is relative and shifted by 100.
                val absolute = layer.originX >= layer.xChunks &&
                    minX >= layer.originX &&
                    minX <= layer.originX + layer.xChunks
                val dx = if (absolute) 0 else layer.originX
                val dy = if (absolute) 0 else layer.originY
                // Registers the zoom even if it has no rows, so it still counts as present for the
                // range and the gap pass.
                perZoom.getOrPut(layer.z) { HashSet() }
                dbh.rawQuery("SELECT x, y, image FROM tiles WHERE z=?", arrayOf(layer.z.toString())).use { c ->
                    while (c.moveToNext()) {
                        if (cancelled()) throw ImportCancelled()
                        val x = c.getInt(0) + dx
                        val y = c.getInt(1) + dy
                        sink.putRaw(layer.z, x, y, c.getBlob(2))
                        // Ключ тайла: x в старших 32 битах, y в младших.
                        perZoom.getValue(layer.z).add((x.toLong() shl 32) or (y.toLong() and 0xffffffffL))
                        ++done
                        progress(done, total)
                    }
                }
            }
        } finally {
            dbh.close()
        }

        // Пропущенный уровень собираем из уровня z+1: для каждого родителя
        // имеющихся тайлов сворачиваем блок 2x2.
        val zooms = perZoom.keys.sorted()
        /**
         * Walking downward means a run of several missing levels is filled one at a time, each
         * from the level just built.
         */
        var z = zooms.last() - 1
        while (z >= zooms.first()) {
            if (!perZoom.containsKey(z)) {
                // Maps each child key to its parent by halving x and y. For example, child (5,7)
                // becomes parent (2,3), and children (4,6) to (5,7) collapse into one entry.
                val children = perZoom[z + 1]?.mapTo(HashSet()) {
                    ((it.toInt() shr 1).toLong() and 0xffffffffL) or ((it shr 33) shl 32)
                }
                if (children != null) {
                    val produced = HashSet<Long>()
                    for (k in children) {
                        if (cancelled()) throw ImportCancelled()
                        val x = (k shr 32).toInt()
                        val y = k.toInt()
                        // Reads the 2x2 block whose top-left child is at (2x, 2y); null means no
                        // tile is written.
                        val tile = Tiler.downsample(sink, z + 1, x * 2, y * 2)
                        if (tile != null) {
                            sink.put(z, x, y, tile)
                            produced.add(k)
                        }
                    }
                    // Stored even when empty, so the next lower level finds a key set.
                    perZoom[z] = produced
                }
            }
            z--
        }

        return Result(
            name = map.name,
            minZoom = zooms.first(),
            maxZoom = zooms.last(),
            west = usable.minOf { it.west },
            south = usable.minOf { it.south },
            east = usable.maxOf { it.east },
            north = usable.maxOf { it.north },
        )
    }
}
