package ru.melvelix.app.sentinel

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.osmdroid.tileprovider.MapTileProviderBase
import org.osmdroid.tileprovider.modules.IFilesystemCache
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.MapTileIndex

/**
 * Плиточный источник, который osmdroid вызывает сам по мере возникновения нужных плиток.
 * Он не скачивает готовые картинки: каждую плитку считает через [Render.tile] и отдаёт
 * готовый Bitmap.
 *
 * Записи в дисковый кеш нет ([getTileWriter] = null). Вычисленные плитки держит
 * движочный [mTileCache] в памяти: пан в обе стороны возвращает уже посчитанные кадры.
 */
class SentinelTileProvider(ctx: Context) : MapTileProviderBase(SOURCE) {

    private val res: Resources = ctx.resources

    // Фоновые потоки сборки плиток: три потока с приоритетом чуть ниже обычного.
    private val pool: ExecutorService =
        Executors.newFixedThreadPool(3) { r ->
            Thread(r, "sentinel-tile").apply {
                // Daemon threads do not keep the process alive.
                isDaemon = true
                priority = Thread.NORM_PRIORITY - 1
            }
        }

    @Volatile
    var spec: LayerSpec? = null
        set(value) {
            synchronized(this) {
                field = value
                // Новый слой → старые кадры разом в мусор.
                generation.incrementAndGet()
                pending.clear()
                clearTileCache()
            }
        }

    /** Непрозрачность всего слоя, 0…255 — применяется к плиткам при выдаче, без пересчёта. */
    @Volatile
    var tileAlpha: Int = 200

    /** Плитки, по которым уже отдана задача, — без дубля одной и той же в очереди. */
    private val pending = ConcurrentHashMap.newKeySet<Long>()

    /** Счётчик смены слоя: протухшая плитка приходит из пула и молча бросается. */
    private val generation = AtomicInteger()

    /** Плиток в работе — UI по нулю понимает «пора погасить значок». */
    val busy = AtomicInteger()

    /** Текст последнего сбоя сборки плитки — UI показывает, не дожидаясь диагностики. */
    @Volatile
    var lastError: String? = null

    /** Зовётся при постановке плитки в работу и после каждой плитки (готовой и упавшей) —
     *  по нему движок перерисовывает карту и крутит/гасит значок. */
    @Volatile
    var onProgress: (() -> Unit)? = null

    /** Ниже [MIN_ZOOM] плитки не считаются и остаются пустыми. */
    override fun getMinimumZoomLevel() = MIN_ZOOM

    override fun getMaximumZoomLevel() = 18

    override fun getTileWriter(): IFilesystemCache? = null

    override fun getQueueSize(): Long = pending.size.toLong()

    override fun getMapTile(pMapTileIndex: Long): Drawable? {
        // With no spec, no tiles are drawn and nothing is queued.
        val spec = this.spec ?: return null
        mTileCache.getMapTile(pMapTileIndex)?.let {
            // Альфа могла смениться с момента сборки плитки.
            it.alpha = tileAlpha
            return it
        }

        val zoom = MapTileIndex.getZoom(pMapTileIndex)
        if (zoom < MIN_ZOOM) return null
        // If the tile is already queued, there is no second task. It appears once the first
        // finishes.
        if (!pending.add(pMapTileIndex)) return null

        // Generation is captured at queue time. It is checked before rendering and again after,
        // because the layer can change during the render.
        val burnedInGeneration = generation.get()
        busy.incrementAndGet()
        onProgress?.invoke()
        pool.execute {
            try {
                // Слой сменили, пока плитка ждала в очереди — считать нечего.
                if (burnedInGeneration != generation.get()) return@execute
                val x = MapTileIndex.getX(pMapTileIndex)
                val y = MapTileIndex.getY(pMapTileIndex)
                // Renders with the spec captured at request time, not the current this.spec.
                val px = Render.tile(spec, zoom, x, y, 256)

                if (burnedInGeneration != generation.get()) return@execute
                val bitmap = Bitmap.createBitmap(px, 256, 256, Bitmap.Config.ARGB_8888)
                val tile = BitmapDrawable(res, bitmap)
                tile.alpha = tileAlpha
                synchronized(this@SentinelTileProvider) {
                    if (burnedInGeneration != generation.get()) return@execute
                    mTileCache.putTile(pMapTileIndex, tile)
                }
                // A success clears lastError, so lastError only holds a failure not yet followed
                // by a good tile.
                lastError = null

                // Tells osmdroid a tile is ready so the map redraws and fetches it from
                // mTileCache.
                for (h in tileRequestCompleteHandlers) h?.sendEmptyMessage(0)
            } catch (e: Exception) {
                lastError = e.message ?: e.javaClass.simpleName
                Log.w(TAG, "тайл $pMapTileIndex не посчитан", e)
            } finally {
                // Runs on success, failure and stale returns, so busy always drops back toward
                // zero.
                pending.remove(pMapTileIndex)
                busy.decrementAndGet()
                onProgress?.invoke()
            }
        }
        // A miss always returns null. The tile shows up on a later call, from the cache.
        return null
    }

    override fun detach() {
        // Clearing spec bumps the generation and empties the cache. shutdownNow also interrupts
        // running tasks.
        spec = null
        pool.shutdownNow()
        super.detach()
    }

    companion object {
        private const val TAG = "Sentinel"
        const val MIN_ZOOM = 10

        /** Источник с плитками 256 px на уровнях от [MIN_ZOOM] до 18. */
        private val SOURCE: XYTileSource = XYTileSource(
            "sentinel",
            MIN_ZOOM,
            18,
            256,
            ".png",
            emptyArray(),
        )
    }
}
