/*
 * Reads .sqlitedb tile databases read-only, maps the file's inverted zoom to the app zoom as 17 -
 * z, and passes x and y through unchanged. The constructor derives the zoom range and the coverage
 * inside a single try block, and on any Throwable it closes the database before rethrowing.
 * Coverage is computed from the tile extent at the largest app zoom with slippy-map formulas. tile
 * converts the requested zoom back to the stored z.
 */
package ru.melvelix.app.kvmap

import android.database.sqlite.SQLiteDatabase
import java.io.File
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh

/**
 * Формат `.sqlitedb`: схема `tiles(x, y, z, image)` с перевёрнутой z-осью (наш зум = 17 - z);
 * y берётся как есть.
 */
class SqlitedbReader(file: File) : TileReader {

    private val db: SQLiteDatabase = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)

    override val zoomMin: Int
    override val zoomMax: Int
    override val north: Double
    override val south: Double
    override val west: Double
    override val east: Double

    init {
        try {
        db.rawQuery("SELECT MIN(z), MAX(z) FROM tiles", null).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) {
                val oldMin = c.getInt(0); val oldMax = c.getInt(1)
                // Inversion swaps the ends: stored z 3..7 becomes zoomMax 14 and zoomMin 10. An
                // empty table gives 0 for both.
                zoomMax = 17 - oldMin; zoomMin = 17 - oldMax
            } else { zoomMin = 0; zoomMax = 0 }
        }
        // Охват берём из самого высокого уровня (самые детальные тайлы = максимальный наш зум).
        db.rawQuery("SELECT MIN(x),MAX(x),MIN(y),MAX(y) FROM tiles WHERE z=?", arrayOf((17 - zoomMax).toString()))
            .use { c ->
                if (c.moveToFirst() && !c.isNull(0)) {
                    val minX = c.getLong(0); val maxX = c.getLong(1)
                    val minY = c.getLong(2); val maxY = c.getLong(3)
                    // n is the number of tiles per axis at zoomMax. With zoomMax 2, n is 4, and
                    // columns 1..2 give west = 1/4·360−180 = −90 and east = 3/4·360−180 = 90.
                    val n = (1L shl zoomMax).toDouble()
                    west = minX / n * 360.0 - 180.0
                    east = (maxX + 1) / n * 360.0 - 180.0
                    north = tileLat(minY.toDouble(), n)        // OSM-y растёт с севера
                    // maxY + 1 is the bottom edge of the southernmost row.
                    south = tileLat((maxY + 1).toDouble(), n)
                } else { west = -180.0; south = -85.0; east = 180.0; north = 85.0 }
            }
        } catch (e: Throwable) {
            runCatching { db.close() }
            throw e
        }
    }

    override fun tile(z: Int, x: Int, y: Int): ByteArray? =
        db.rawQuery("SELECT image FROM tiles WHERE x=? AND y=? AND z=? LIMIT 1",
            arrayOf(x.toString(), y.toString(), (17 - z).toString())).use { c ->
            if (c.moveToFirst()) c.getBlob(0) else null
        }

    override fun close() { runCatching { db.close() } }

    /**
     * This is the inverse Web Mercator formula: yy = 0 gives about 85.05°, and yy = n/2 gives the
     * equator.
     */
    private fun tileLat(yy: Double, n: Double): Double =
        Math.toDegrees(atan(sinh(PI * (1 - 2 * yy / n))))
}
