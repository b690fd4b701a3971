/*
 * Stores 256×256 ARGB tiles in a newly created MBTiles SQLite file and can read them back as pixel
 * arrays. put encodes each tile, as JPEG when every pixel is opaque and as PNG otherwise, and
 * passes the bytes to putRaw, which stores the row through flipY and commits in batches of 256
 * inserts. get undoes the row flip and the encoding. The png flag, set by any stored blob that is
 * not JPEG, chooses the format that finish writes into metadata. finish must be called last
 * because it closes the database.
 */
package ru.melvelix.app.mapimport

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import ru.melvelix.app.mapimport.geo.WebMercator

/**
 * Приёмник тайлов в MBTiles. tile_row пишется перевёрнутым по y (flipY).
 * Полностью непрозрачные тайлы пакуем в JPEG (качество 88), тайлы
 * с прозрачностью остаются в PNG.
 */
class MbtilesSink(file: File) : TileSink, AutoCloseable {
    /**
     * One bitmap and one buffer are reused on every put, so puts must not overlap.
     */
    private val bitmap = Bitmap.createBitmap(TILE, TILE, Bitmap.Config.ARGB_8888)
    private val buf = ByteArrayOutputStream(256 * 256)
    private val db: SQLiteDatabase
    private var pending = 0
    /** Хоть один тайл не в JPEG — тогда формат набора png. */
    private var png = false

    init {
        // The old file is removed first because the CREATE TABLE statements below would fail on
        // existing tables.
        file.delete()
        db = SQLiteDatabase.openOrCreateDatabase(file, null)
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
        db.execSQL(
            "CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, " +
                "tile_row INTEGER, tile_data BLOB)"
        )
        // The unique index lets INSERT OR REPLACE overwrite a tile stored again at the same z/x/y.
        db.execSQL("CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row)")
        // The transaction stays open from construction; putRaw rolls it over and close ends it.
        db.beginTransaction()
    }

    override fun put(z: Int, x: Int, y: Int, argb: IntArray) {
        // Все пиксели непрозрачны? Тогда JPEG.
        val opaque = argb.all { it ushr 24 == 0xFF }
        bitmap.setPixels(argb, 0, TILE, 0, 0, TILE, TILE)
        buf.reset()
        if (opaque) bitmap.compress(Bitmap.CompressFormat.JPEG, 88, buf)
        else bitmap.compress(Bitmap.CompressFormat.PNG, 100, buf)
        putRaw(z, x, y, buf.toByteArray())
    }

    /** Кладёт готовые байты тайла как есть, без перекодирования. */
    fun putRaw(z: Int, x: Int, y: Int, bytes: ByteArray) {
        // JPEG data starts with FF D8; any other blob sets the flag for good, so a single PNG tile
        // makes the whole set "png".
        if (bytes.size < 2 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) png = true
        db.execSQL(
            "INSERT OR REPLACE INTO tiles (zoom_level, tile_column, tile_row, tile_data) VALUES (?,?,?,?)",
            arrayOf<Any>(z, x, WebMercator.flipY(y, z), bytes),
        )
        // On the 256th insert the batch is committed, a new transaction is opened and the counter
        // restarts.
        if (++pending >= 256) {
            db.setTransactionSuccessful()
            db.endTransaction()
            db.beginTransaction()
            pending = 0
        }
    }

    override fun get(z: Int, x: Int, y: Int): IntArray? {
        // get runs on the same connection, so it also sees rows from the batch not yet committed.
        val blob = db.rawQuery(
            "SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
            arrayOf(z.toString(), x.toString(), WebMercator.flipY(y, z).toString()),
        ).use { c -> if (c.moveToFirst()) c.getBlob(0) else null } ?: return null
        val bmp = BitmapFactory.decodeByteArray(blob, 0, blob.size) ?: return null
        try {
            // A blob that decodes to another size returns null, and the finally block recycles the
            // decoded bitmap on every path.
            if (bmp.width != TILE || bmp.height != TILE) return null
            val out = IntArray(TILE * TILE)
            bmp.getPixels(out, 0, TILE, 0, 0, TILE, TILE)
            return out
        } finally {
            bmp.recycle()
        }
    }

    /** Записывает метаданные и закрывает базу; bounds — west,south,east,north. */
    fun finish(
        name: String,
        minZoom: Int,
        maxZoom: Int,
        west: Double,
        south: Double,
        east: Double,
        north: Double,
    ) {
        db.execSQL("INSERT INTO metadata (name, value) VALUES (?, ?)", arrayOf("name", name))
        db.execSQL("INSERT INTO metadata (name, value) VALUES (?, ?)", arrayOf("type", "overlay"))
        db.execSQL("INSERT INTO metadata (name, value) VALUES (?, ?)", arrayOf("version", "1"))
        db.execSQL("INSERT INTO metadata (name, value) VALUES (?, ?)", arrayOf("description", "Импортировано в КАРТОВЕДЪ"))
        db.execSQL("INSERT INTO metadata (name, value) VALUES (?, ?)", arrayOf("format", if (png) "png" else "jpg"))
        db.execSQL("INSERT INTO metadata (name, value) VALUES (?, ?)", arrayOf("minzoom", minZoom.toString()))
        db.execSQL("INSERT INTO metadata (name, value) VALUES (?, ?)", arrayOf("maxzoom", maxZoom.toString()))
        db.execSQL(
            "INSERT INTO metadata (name, value) VALUES (?, ?)",
            arrayOf("bounds", String.format(Locale.US, "%.7f,%.7f,%.7f,%.7f", west, south, east, north)),
        )
        close()
    }

    override fun close() {
        // A second close returns early, so calling close after finish does nothing.
        if (!db.isOpen) return
        // Closing always commits the pending batch; runCatching absorbs the error when no
        // transaction is active.
        runCatching { db.setTransactionSuccessful() }
        runCatching { db.endTransaction() }
        db.close()
        bitmap.recycle()
    }

    companion object {
        private const val TILE = 256
    }
}
