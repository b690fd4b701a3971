/*
 * Keeps tile bytes on disk under SHA-1-derived names and bounds their total size by deleting the
 * least recently touched files. Reads refresh a file's modification time, writes add to a running
 * byte total, and passing the limit triggers a trim down to 90 %. All members share the running
 * total under the instance lock.
 */
package ru.melvelix.app.sentinel

import java.io.File
import java.security.MessageDigest

/**
 * Дисковый LRU-кэш тайлов: имя файла — SHA-1 от ключа, значение — байты
 * как есть. Если после записи суммарный размер превышает лимит, самые
 * давно использованные файлы удаляются.
 *
 * Публичный API синхронизирован.
 */
class TileCache(private val dir: File, @Volatile var limitBytes: Long) {

    init {
        dir.mkdirs()
    }

    /**
     * A value of -1 means the total is not yet known, and size() then computes it by summing the
     * .bin files.
     */
    private var total = -1L

    @Synchronized
    fun get(key: String): ByteArray? {
        val f = file(key)
        if (!f.isFile) return null
        f.setLastModified(System.currentTimeMillis()) // чтение = свежесть (LRU)
        return runCatching { f.readBytes() }.getOrNull()
    }

    @Synchronized
    fun put(key: String, bytes: ByteArray) {
        val f = file(key)
        // Bytes are written to a .tmp sibling and renamed over the target, and if the rename
        // fails, the old file is deleted and the rename retried. Because files() lists only .bin,
        // leftover .tmp files are never counted or trimmed.
        val tmp = File(dir, f.name + ".tmp")
        tmp.writeBytes(bytes)
        val old = if (f.isFile) f.length() else 0L
        if (!tmp.renameTo(f)) {
            f.delete()
            tmp.renameTo(f)
        }
        size()
        total += bytes.size - old
        if (total > limitBytes) trim()
    }

    @Synchronized
    fun size(): Long {
        if (total < 0) total = files().sumOf { it.length() }
        return total
    }

    @Synchronized
    fun clear() {
        files().forEach { it.delete() }
        total = 0L
    }

    @Synchronized
    fun trim() {
        // Oldest modification time comes first, so the files read or written longest ago go first.
        // With a limit of 100 MB, deletion stops once 90 MB or less remains.
        val all = files().sortedBy { it.lastModified() }
        var left = all.sumOf { it.length() }
        val target = limitBytes * 9 / 10 // до 90% лимита — с запасом
        for (f in all) {
            if (left <= target) break
            left -= f.length()
            f.delete()
        }
        total = left
    }

    private fun files(): List<File> =
        dir.listFiles { f -> f.isFile && f.name.endsWith(".bin") }?.toList().orEmpty()

    private fun file(key: String): File {
        val sha = MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
        // The name is 40 hex characters plus .bin, so every key maps to a fixed-length name that
        // files() recognises.
        val name = sha.joinToString("") { "%02x".format(it) } + ".bin"
        return File(dir, name)
    }

    companion object {
        /** Общий экземпляр на процесс. */
        @Volatile
        var shared: TileCache? = null
    }
}
