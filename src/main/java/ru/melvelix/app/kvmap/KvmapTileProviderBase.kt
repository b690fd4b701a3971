package ru.melvelix.app.kvmap

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import org.osmdroid.tileprovider.MapTileProviderBase
import org.osmdroid.tileprovider.modules.IFilesystemCache
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.util.MapTileIndex

/**
 * Тайловый провайдер на базе MapTileProviderBase: тайлы читаются синхронно из [TileReader] и кладутся в mTileCache.
 * Зумы выше максимума пакета (до 20) собираются растягиванием куска тайла самого детального уровня;
 * ниже минимума тайлов нет.
 */
class KvmapTileProviderBase(
    ctx: Context,
    private val reader: TileReader,
    tileSource: ITileSource,
) : MapTileProviderBase(tileSource) {

    /** Прозрачность слоя, 0..255; применяется к новым тайлам. */
    @Volatile
    var tileAlpha: Int = 255

    private val res: Resources = ctx.resources

    /**
     * On a cache miss, reading, decrypting and scaling all run synchronously on the calling
     * thread.
     */
    override fun getMapTile(pMapTileIndex: Long): Drawable? {
        // Сначала общий кеш.
        mTileCache.getMapTile(pMapTileIndex)?.let { return it }

        val z = MapTileIndex.getZoom(pMapTileIndex)
        val x = MapTileIndex.getX(pMapTileIndex)
        val y = MapTileIndex.getY(pMapTileIndex)
        // A tile that can't be read (a wrong key fails the GCM tag) is left blank, as a missing one is.
        val bmp = runCatching {
            when {
                z in reader.zoomMin..reader.zoomMax -> decode(reader.tile(z, x, y))
                z > reader.zoomMax -> upscale(z, x, y) // больше родного — растягиваем кусок тайла уровня zoomMax
                else -> null // ниже минимума рисовать нечего
            }
        }.getOrNull() ?: return null

        // The cached drawable keeps the alpha it was created with, so later tileAlpha changes skip
        // cached tiles.
        return BitmapDrawable(res, bmp).apply { alpha = tileAlpha }.also { mTileCache.putTile(pMapTileIndex, it) }
    }

    private fun decode(png: ByteArray?) =
        png?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    private fun upscale(z: Int, x: Int, y: Int): Bitmap? {
        // Example: z = zoomMax + 2 gives d 4. Tile (13,6) maps to source tile (3,1) and s becomes
        // 64, so the crop starts at (64,128).
        val d = 1 shl (z - reader.zoomMax)
        val src = decode(reader.tile(reader.zoomMax, x / d, y / d)) ?: return null
        // Tiles are taken as 256 px squares; more than 8 zooms past zoomMax a piece is one pixel.
        val s = (256 / d).coerceAtLeast(1)
        val crop = Bitmap.createBitmap(src, (x % d) * 256 / d, (y % d) * 256 / d, s, s)
        val out = Bitmap.createScaledBitmap(crop, 256, 256, true)
        // The crop is recycled only when the scale produced a separate bitmap.
        if (crop !== out) crop.recycle()
        return out
    }

    override fun getMinimumZoomLevel() = reader.zoomMin
    /**
     * The maximum is fixed at 20 rather than reader.zoomMax, so zooms above the package are
     * requested and reach upscale().
     */
    override fun getMaximumZoomLevel() = 20
    override fun detach() {}
    override fun getTileWriter(): IFilesystemCache? = null
    override fun getQueueSize() = -1L
}
