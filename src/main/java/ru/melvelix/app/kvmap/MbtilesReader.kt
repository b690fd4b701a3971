/*
 * Opens an MBTiles SQLite file read-only and serves raster tile blobs through TileReader. The
 * constructor loads the metadata table into a map with lowercased keys, rejects vector formats,
 * reads the zoom range from the tiles table, and then takes coverage from the metadata bounds or,
 * failing that, from the tile extent at the deepest zoom. The format and zoom checks close the
 * database before throwing, so no open handle is left behind. tile converts the north-origin y it
 * is given into the file's south-origin row before querying.
 */
package ru.melvelix.app.kvmap

import android.database.sqlite.SQLiteDatabase
import java.io.File
import ru.melvelix.app.mapimport.ImportException
import ru.melvelix.app.mapimport.geo.WebMercator

/**
 * Растровые .mbtiles (SQLite): tiles(zoom_level, tile_column, tile_row, tile_data), metadata.
 * Строки тайлов в файле отсчитаны с юга — при чтении y флипается. Векторные (pbf/mvt) наборы
 * распознаём по формату и отвергаем с понятной ошибкой.
 */
class MbtilesReader(file: File) : TileReader {

    private val db: SQLiteDatabase = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)

    override val zoomMin: Int
    override val zoomMax: Int

    /** Имя набора из metadata.name. */
    val name: String

    override var north: Double = 85.0
        private set
    override var south: Double = -85.0
        private set
    override var west: Double = -180.0
        private set
    override var east: Double = 180.0
        private set

    init {
        val meta = HashMap<String, String>()
        // A missing or unreadable metadata table is swallowed here, which leaves the map empty:
        // name then becomes empty and coverage falls back to the tile extent.
        runCatching {
            db.rawQuery("SELECT name, value FROM metadata", null).use { c ->
                while (c.moveToNext()) meta[c.getString(0).lowercase()] = c.getString(1) ?: ""
            }
        }
        name = meta["name"] ?: ""
        val format = (meta["format"] ?: "").lowercase()
        if (format == "pbf" || format == "mvt") {
            db.close()
            throw ImportException("это векторная карта MBTiles — показывать можно только растровые (PNG, JPG, WebP)")
        }

        val zoomCursor = try {
            db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null)
        } catch (e: RuntimeException) {
            db.close()
            throw e
        }
        zoomCursor.use { c ->
            if (!c.moveToFirst() || c.isNull(0)) {
                db.close()
                throw ImportException("в файле MBTiles нет ни одного тайла")
            }
            zoomMin = c.getInt(0)
            zoomMax = c.getInt(1)
        }

        // Охват: предпочитаем "bounds" из metadata, иначе — тайлы максимального (детального) зума.
        val boundsStr = meta["bounds"]
        val nums = boundsStr?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }
        // mapNotNull drops parts that are not numbers, so a malformed entry fails the size check.
        // For example, "30,50,40,60" gives west 30, south 50, east 40, north 60. Bounds with west
        // ≥ east (such as a range crossing the antimeridian) are also rejected and fall through to
        // the tile extent.
        if (nums != null && nums.size == 4 && nums[0] < nums[2] && nums[1] < nums[3]) {
            west = nums[0]; south = nums[1]; east = nums[2]; north = nums[3]
        } else {
            db.rawQuery(
                "SELECT MIN(tile_column), MAX(tile_column), MIN(tile_row), MAX(tile_row) FROM tiles WHERE zoom_level=?",
                arrayOf(zoomMax.toString())
            ).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) {
                    val minCol = c.getLong(0); val maxCol = c.getLong(1)
                    val minRowTms = c.getInt(2); val maxRowTms = c.getInt(3)
                    val z = zoomMax
                    west = WebMercator.xToLon(minCol * WebMercator.TILE.toDouble(), z)
                    // The east edge is the right side of the last column, hence maxCol + 1. The
                    // tile index is scaled by TILE into a pixel x before conversion.
                    east = WebMercator.xToLon((maxCol + 1) * WebMercator.TILE.toDouble(), z)
                    // Перевод "слиппи-граней" обратно в наш пиксельный y (через flipY) отдельно
                    // для двух крайних тайлов — куда какой край лежит (север/юг) после флипа.
                    north = WebMercator.yToLat(WebMercator.flipY(maxRowTms, z) * WebMercator.TILE.toDouble(), z)
                    south = WebMercator.yToLat((WebMercator.flipY(minRowTms, z) + 1) * WebMercator.TILE.toDouble(), z)
                }
            }
        }
    }

    override fun tile(z: Int, x: Int, y: Int): ByteArray? {
        // Callers count y from the north and the file counts rows from the south, so the row is
        // flipped before it is used in the query.
        val flippedRow = WebMercator.flipY(y, z)
        return db.rawQuery(
            "SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=? LIMIT 1",
            arrayOf(z.toString(), x.toString(), flippedRow.toString())
        ).use { c -> if (c.moveToFirst()) c.getBlob(0) else null }
    }

    /**
     * Errors from closing, for example a second close, are swallowed.
     */
    override fun close() { runCatching { db.close() } }
}
