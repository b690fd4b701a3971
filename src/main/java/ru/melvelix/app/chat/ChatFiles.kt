/*
 * send copies or recompresses a picked file into cacheDir/chat_up and enqueues an Upload. start
 * streams that upload to upload.php while writing fractions into progress, then passes the
 * server's file id to Outbox; on failure it keeps the card in uploads, with its text in errors,
 * for retry or cancel. open serves a copy cached in cacheDir/chat_files, or downloads one with
 * progress, and hands it to another app. Uploads and downloads share the progress map, keyed by
 * clientId and by file id, and both get their bearer token from ChatClient.
 */
package ru.melvelix.app.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

/**
 * Загрузки и скачивания файлов чата с наблюдаемым прогрессом.
 *
 * Файл заливается отдельным HTTP-запросом с [ProgressBody], затем в очередь
 * Outbox уходит событие kind=file со ссылкой на залитый файл.
 */
object ChatFiles {
    /** Лимит размера файла (15 МБ). */
    const val MAX_BYTES: Long = 15L * 1024 * 1024
    private const val PHOTO_MAX_SIDE = 2048

    internal val json = Json { ignoreUnknownKeys = true }
    /**
     * The long write and read timeouts keep a 15 MB transfer on a slow link from being cut off.
     * This client is separate from ChatClient's, which has no read timeout at all.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.MINUTES)
        .readTimeout(3, TimeUnit.MINUTES)
        .build()
    /**
     * SupervisorJob lets one failed transfer end without cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** clientId → задача заливки. */
    private val jobs = ConcurrentHashMap<String, Job>()

    /** Задача отправки, созданная в [send]. */
    data class Upload(
        val clientId: String,
        val room: String?,
        val to: Int?,
        val name: String,
        val mime: String,
        val size: Long,
        val local: String,        // путь к (сжатой) локальной копии — из неё идёт и повторная заливка
        val caption: String,
        val image: Boolean,
        val w: Int?,
        val h: Int?,
        val createdAt: Long = System.currentTimeMillis(),
    )

    /** Текущие и неудавшиеся заливки. */
    val uploads = mutableStateListOf<Upload>()

    /** clientId заливки или id скачиваемого файла → 0..1. */
    val progress = mutableStateMapOf<String, Float>()

    /** clientId → текст ошибки для карточки с «Повторить». */
    val errors = mutableStateMapOf<String, String>()

    /** URL скачивания файла (токен передаётся в заголовке Authorization). */
    fun fileUrl(id: String) = "${ChatConfig.HTTP_BASE}/api/file.php?id=$id"

    /**
     * mkdirs runs on every call, so the directory exists again even after the cache has been
     * cleared.
     */
    private fun cacheDir(ctx: Context): File = File(ctx.cacheDir, "chat_files").apply { mkdirs() }

    /** Локальный путь файла в кэше. */
    fun localFile(ctx: Context, id: String, name: String): File =
        File(cacheDir(ctx), "${id.replace(Regex("[/\\\\\\u0000]"), "-")}_${name.replace(Regex("[^\\p{L}\\p{N}._-]"), "_").takeLast(80)}")

    /**
     * Готовит файл к отправке: фото сжимаются (2048 по длинной стороне, JPEG
     * q85), прочее копируется в chat_up. Возвращает null при успехе или текст
     * ошибки. Файлы больше [MAX_BYTES] отклоняются.
     */
    fun send(
        ctx: Context,
        uri: Uri,
        asPhoto: Boolean,
        room: String?,
        to: Int?,
        caption: String,
    ): String? {
        val resolver = ctx.contentResolver
        // The name comes from the provider's first DISPLAY_NAME row; with no row or no cursor it
        // becomes "файл".
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: "файл"
        val mimeRaw = resolver.getType(uri) ?: "application/octet-stream"
        val upDir = File(ctx.cacheDir, "chat_up").apply { mkdirs() }
        // A random clientId names the local copy and keys uploads, progress, errors and jobs until
        // the upload finishes or is cancelled.
        val clientId = UUID.randomUUID().toString()
        try {
            val isImage = mimeRaw.startsWith("image/")
            val out: File
            val mime: String
            val fileName: String
            val image: Boolean
            var w: Int? = null
            var h: Int? = null
            // Requested photos and any image type other than GIF are recompressed. A GIF, even one
            // sent as a photo, takes the copy path unchanged and keeps its MIME type.
            if ((asPhoto || isImage) && mimeRaw != "image/gif") {
                out = File(upDir, "$clientId.jpg")
                val dims = compressPhoto(ctx, uri, out) ?: return "Не удалось прочитать изображение"
                w = dims.first; h = dims.second
                mime = "image/jpeg"
                // Example: "IMG 1.png" becomes "IMG 1.jpg", ".png" becomes "photo.jpg", and a name
                // without a dot keeps all its text before ".jpg".
                fileName = name.substringBeforeLast('.').ifBlank { "photo" } + ".jpg"
                image = true
            } else {
                out = File(upDir, clientId)
                // The whole file is copied before its size is checked, so an oversized file
                // briefly takes cache space before it is deleted.
                resolver.openInputStream(uri)?.use { s -> out.outputStream().use { s.copyTo(it) } }
                    ?: return "Файл недоступен"
                if (out.length() > MAX_BYTES) {
                    out.delete()
                    return "Файл больше 15 МБ"
                }
                mime = mimeRaw
                fileName = name
                image = isImage
                if (isImage) {                                   // размеры изображения для события
                    // Only the header is decoded here, so no full bitmap is loaded just to learn
                    // the size.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(out.path, opts)
                    w = opts.outWidth; h = opts.outHeight
                }
            }
            // Returns null as soon as the upload starts; how it ends shows up in uploads, progress
            // and errors.
            enqueue(
                Upload(clientId, room, to, fileName, mime, out.length(), out.path, caption, image, w, h),
            )
            return null
        } catch (e: Exception) {
            // Exceptions from the resolver, decoding or copying are returned as the message text
            // instead of being thrown.
            return e.message ?: "Не удалось подготовить файл"
        }
    }

    private fun enqueue(u: Upload) {
        // The card is added before starting, so it exists when the first progress value is
        // written.
        uploads.add(u)
        start(u)
    }

    /** «Повторить» на карточке ошибки. */
    fun retry(clientId: String) {
        // Restarts from the kept local copy under the same clientId; an unknown id is ignored.
        uploads.firstOrNull { it.clientId == clientId }?.let { start(it) }
    }

    /** «Отменить»: удалить локальную копию и убрать заливку из ленты. */
    fun cancel(clientId: String) {
        // Cancelling first means the job's catch sees it is no longer active and skips writing an
        // error for a card that is being removed.
        jobs.remove(clientId)?.cancel()
        uploads.firstOrNull { it.clientId == clientId }
            ?.let { File(it.local).delete() }
        uploads.removeAll { it.clientId == clientId }
        progress.remove(clientId)
        errors.remove(clientId)
    }

    /**
     * Clears any earlier error and shows 0 before launching; on retry the job stored under the
     * clientId is replaced.
     */
    private fun start(u: Upload) {
        errors.remove(u.clientId)
        progress[u.clientId] = 0f
        jobs[u.clientId] = scope.launch {
            try {
                // Being logged out or having the token refused throws here, and the message
                // becomes the card's error text.
                val token = ChatClient.bearer()
                val file = File(u.local)
                // Progress writes stop once the job is cancelled, so a card removed by cancel does
                // not get its progress entry back.
                val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "file", u.name,
                        ProgressBody(file, u.mime.toMediaTypeOrNull()) { p -> if (isActive) progress[u.clientId] = p },
                    ).build()
                val request = Request.Builder()
                    .url("${ChatConfig.HTTP_BASE}/api/upload.php")
                    .header("Authorization", "Bearer $token")
                    .post(multipart).build()
                // The reply must be a JSON object with ok: true and a file object. Otherwise
                // ChatError upload carries the server's error or the HTTP code.
                val obj = http.newCall(request).execute().use { resp ->
                    val o = runCatching { json.parseToJsonElement(resp.body?.string().orEmpty()).jsonObject }.getOrNull()
                    if (!resp.isSuccessful || o == null || o.bool("ok") != true) {
                        throw ChatError("upload", o?.str("error")
                            ?: "ошибка загрузки (HTTP ${resp.code})")
                    }
                    o.obj("file") ?: throw ChatError("upload", "сервер не вернул файл")
                }
                val id = obj.str("id")!!
                // локальная копия переносится в кэш под серверным id, чтобы open взял её без скачивания
                ctxDirHolder?.let { dir ->
                    runCatching { file.renameTo(localFile(dir, id, obj.str("name") ?: u.name)) }
                }
                // Queuing the message and dropping the card happen together on the main thread;
                // the card disappears only after the file message is queued.
                withContext(Dispatchers.Main) {
                    Outbox.enqueue(u.room, u.to, "file", u.caption, buildJsonObject {
                        put("file_id", id)
                        put("name", obj.str("name") ?: u.name)
                        put("mime", obj.str("mime") ?: u.mime)
                        // The server's size is used, or 0 when it sends none; name, mime and image
                        // fall back to the local values.
                        put("size", obj.long("size"))
                        put("image", obj.bool("image") ?: u.image)
                        // w and h are added only when the server reports positive values.
                        val rw = obj.int("w"); if (rw != null && rw > 0) put("w", rw)
                        val rh = obj.int("h"); if (rh != null && rh > 0) put("h", rh)
                    })
                    uploads.removeAll { it.clientId == u.clientId }
                    progress.remove(u.clientId)
                    jobs.remove(u.clientId)
                }
            } catch (e: Exception) {
                // A cancelled job ends silently, because cancel has already removed its card,
                // progress and error.
                if (!isActive) return@launch
                errors[u.clientId] = e.message ?: "нет связи"
                progress.remove(u.clientId)        // прогресс пропадает, остаётся карточка с ошибкой
            }
        }
    }

    // контекст приложения для переноса залитого файла в кэш
    @Volatile private var ctxDirHolder: Context? = null

    /** Запоминает контекст приложения. */
    fun init(ctx: Context) { ctxDirHolder = ctx.applicationContext }

    /** Тело запроса с отчётом доли прогресса (Okio-источник, по 64 КБ). */
    private class ProgressBody(
        private val file: File,
        private val type: MediaType?,
        private val onProgress: (Float) -> Unit,
    ) : RequestBody() {
        override fun contentType() = type
        /**
         * Reporting the file size lets OkHttp send a Content-Length for this part.
         */
        override fun contentLength(): Long = file.length()
        /**
         * Streams the file in reads of up to 64 KB and reports after each one. Example: a
         * 204800-byte file reports 0.32, 0.64, 0.96 and 1.0.
         */
        override fun writeTo(sink: BufferedSink) {
            // Held at a minimum of 1, so an empty file does not divide by zero.
            val total = file.length().coerceAtLeast(1L)
            file.source().use { src ->
                val buf = Buffer()
                var done = 0L
                while (true) {
                    val read = src.read(buf, 64L * 1024)
                    // read returns -1 at end of file, which ends the loop.
                    if (read <= 0) break
                    sink.write(buf, read)
                    done += read
                    onProgress(done.toFloat() / total)
                }
            }
        }
    }

    /**
     * Открыть файл: из кэша, иначе потоковое скачивание с прогрессом, затем
     * открытие во внешнем приложении через FileProvider. [onError] получает
     * текст ошибки.
     */
    fun open(ctx: Context, id: String, name: String, mime: String, onError: (String) -> Unit) {
        // The cache name is built from the id and name the same way start names a moved upload, so
        // a file the user sent opens without downloading.
        val dst = localFile(ctx, id, name)
        // An empty cached file is treated as absent and downloaded again.
        if (dst.exists() && dst.length() > 0) {
            view(ctx, dst, mime, onError)
            return
        }
        // progress doubles as the in-flight marker: a second call during a download does nothing.
        // The entry is removed on both success and failure.
        if (progress.containsKey(id)) return       // уже качается
        progress[id] = 0f
        scope.launch {
            try {
                val token = ChatClient.bearer()
                val req = Request.Builder().url(fileUrl(id))
                    .header("Authorization", "Bearer $token").build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful)
                        throw ChatError(
                            "download",
                            if (resp.code == 404) "файл недоступен" else "ошибка скачивания (HTTP ${resp.code})",
                        )
                    val body = resp.body ?: throw ChatError("download", "пустой ответ")
                    // Without a known length, progress stays at 0 until the download ends.
                    val total = body.contentLength().takeIf { it > 0 } ?: -1L
                    // Bytes go to a .part file first; after a failed download only that file
                    // remains, and the next open overwrites it.
                    val tmp = File(dst.path + ".part")
                    body.byteStream().use { input ->
                        tmp.outputStream().use { outS ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                outS.write(buf, 0, n)
                                done += n
                                if (total > 0) progress[id] = done.toFloat() / total
                            }
                        }
                    }
                    tmp.renameTo(dst)                       // под итоговым именем оказывается только докачанный файл
                }
                progress.remove(id)
                // The viewer is started on the main thread with the same context the caller
                // passed.
                withContext(Dispatchers.Main) { view(ctx, dst, mime, onError) }
            } catch (e: Exception) {
                progress.remove(id)
                // Every failure, including HTTP errors and a missing token, reaches onError on the
                // main thread.
                withContext(Dispatchers.Main) { onError(e.message ?: "не удалось скачать") }
            }
        }
    }

    private fun view(ctx: Context, f: File, mime: String, onError: (String) -> Unit) {
        // getUriForFile needs a provider registered under the package name plus ".fileprovider"
        // whose paths include chat_files.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        // NEW_TASK allows starting from a non-Activity context, and the read grant lets the chosen
        // app open the content URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // The chooser title drops the text up to the first underscore, which localFile places
            // right after the id.
            ctx.startActivity(Intent.createChooser(intent, f.name.substringAfter('_')).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            onError("Нет приложения, чтобы открыть этот файл")
        }
    }

    /**
     * Сжатие фото перед отправкой: поворот EXIF → бьём до [maxSide] по длинной
     * стороне → JPEG q85. Возвращает (ширина, высота) итогового изображения либо
     * null при ошибке декода или если результат больше [MAX_BYTES].
     */
    fun compressPhoto(ctx: Context, uri: Uri, out: File, maxSide: Int = PHOTO_MAX_SIDE): Pair<Int, Int>? {
        // The URI is opened three times: once for the bounds, once for the pixels, and once for
        // EXIF.
        val resolver = ctx.contentResolver
        // грубый сабсемплинг, чтобы не грузить в память полное изображение
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (resolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, opts) }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var sample = 1
        // sample is the largest power of two that keeps the long side at maxSide or more. Example:
        // 6000×4000 gives sample 2, since 6000/4 = 1500 would fall below 2048, and decodes to
        // about 3000×2000.
        while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val stream = resolver.openInputStream(uri) ?: return null
        var bmp = stream.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null

        // поворот по EXIF — иначе фото с пол-оборота приходит «лёжа»
        val rotation = runCatching {
            // Any EXIF read failure counts as 0°, and only the three plain rotations change the
            // result; every other orientation value also counts as 0°.
            resolver.openInputStream(uri)?.use { s ->
                when (ExifInterface(s).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
        }.getOrDefault(0f)

        // бьём до maxSide по длинной стороне, не апскейлим
        val scale = maxSide.toFloat() / max(bmp.width, bmp.height)
        val m = Matrix()
        // Continuing the example, 3000×2000 gives scale 2048/3000 ≈ 0.683 and a 2048×1365 result.
        // Images whose long side is already 2048 or less get scale ≥ 1 and are not enlarged.
        if (scale < 1f) m.postScale(scale, scale)
        if (rotation != 0f) m.postRotate(rotation)
        // Rotation is applied after scaling, and a 90° or 270° turn swaps the width and height
        // returned below.
        if (scale < 1f || rotation != 0f) {
            val scaled = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            // createBitmap may return the source itself when nothing changes, so the source is
            // recycled only if a new bitmap was made.
            if (scaled != bmp) bmp.recycle()
            bmp = scaled
        }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        // The dimensions are read before recycle, because a recycled bitmap must not be used.
        val w = bmp.width; val h = bmp.height
        bmp.recycle()
        // итоговый JPEG больше лимита — отказ
        if (out.length() > MAX_BYTES) {
            out.delete()
            return null
        }
        return w to h
    }
}

/**
 * Uses decimal units: 999 gives "999 Б", 15360 gives "15 КБ" by integer division, and 1500000
 * gives "1.5 МБ" with the default locale's decimal separator.
 */
fun fmtSize(bytes: Long): String = when {
    bytes >= 1_000_000 -> "%.1f МБ".format(bytes / 1e6)
    bytes >= 1_000 -> "%d КБ".format(bytes / 1000)
    else -> "$bytes Б"
}
