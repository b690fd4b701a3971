package ru.melvelix.app.kvmap

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh

/**
 * Читает `.kvmap` через RandomAccessFile. Индекс тайлов (21 байт на запись в файле) держим в памяти.
 * Тайлы зашифрованы AES-GCM ключом, выведенным через HKDF из ключа карты (hex), перца приложения и id карты.
 */
class KvmapReader(file: File, kMapHex: String) : TileReader {
    private val raf = RandomAccessFile(file, "r")
    private val index = HashMap<Long, Entry>()

    /**
     * Границы покрытия пакета в градусах, по тайлам самого детального уровня; без тайлов на нём — весь мир.
     */
    override var north: Double = 85.0
        private set
    override var south: Double = -85.0
        private set
    override var west: Double = -180.0
        private set
    override var east: Double = 180.0
        private set

    /** Идентификатор карты из заголовка; входит в info при выводе ключа тайлов. */
    val mapId: Int
    override val zoomMin: Int
    override val zoomMax: Int

    /** Ключ расшифровки тайлов, выведенный HKDF. */
    private val tileKey: ByteArray

    init {
        // The code parses 6 magic bytes (only the first 5 are compared), 2 skipped bytes, mapId,
        // count, zoomMin and zoomMax, which is 18 bytes. The index always starts at offset 26.
        try {
        val head = ByteArray(26)
        raf.readFully(head)
        val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(6).also { b.get(it) }
        require(String(magic, 0, 5, Charsets.UTF_8) == "KVMAP") { "не .kvmap" }
        b.get()
        b.get()
        mapId = b.int
        val count = b.int
        zoomMin = b.get().toInt() and 0xFF
        zoomMax = b.get().toInt() and 0xFF

        // The product is taken in Long so a large count cannot overflow Int before it is compared
        // with the file length.
        require(count >= 0 && count.toLong() * 21 <= raf.length() - 26L) { "повреждённый индекс .kvmap" }
        val idx = ByteArray(count * 21)
        raf.seek(26L)
        raf.readFully(idx)
        val ib = ByteBuffer.wrap(idx).order(ByteOrder.LITTLE_ENDIAN)
        // Запись индекса: z (1 байт), x и y (по 4 байта), смещение (8 байт), длина (4 байта).
        // Попутно собираем диапазон x/y на самом детальном уровне для границ покрытия.
        var minX = Long.MAX_VALUE; var maxX = 0L; var minY = Long.MAX_VALUE; var maxY = 0L
        repeat(count) {
            val z = ib.get().toInt() and 0xFF
            // x and y are read as unsigned 32-bit values.
            val x = ib.int.toLong() and 0xFFFFFFFFL
            val y = ib.int.toLong() and 0xFFFFFFFFL
            // Kotlin evaluates arguments left to right, so offset is read before len. A duplicate
            // z/x/y keeps the later entry.
            index[key(z, x, y)] = Entry(ib.long, ib.int)
            if (z == zoomMax) { if (x < minX) minX = x; if (x > maxX) maxX = x; if (y < minY) minY = y; if (y > maxY) maxY = y }
        }
        // If zoomMax has no tiles, the bounds stay at the whole-world defaults.
        if (minX != Long.MAX_VALUE) {
            val n = (1L shl zoomMax).toDouble()
            // Example: zoomMax 2 gives n 4, and x from 1 to 2 gives west -90 and east 90.
            west = minX / n * 360.0 - 180.0
            east = (maxX + 1) / n * 360.0 - 180.0
            // This is the inverse Web Mercator formula: y 0 gives about 85.05 and y n gives about
            // -85.05.
            north = tileLat(minY.toDouble(), n)
            south = tileLat((maxY + 1).toDouble(), n)
        }

        val kMap = kMapHex.hexToBytes()
        tileKey = hkdf(kMap, APP_PEPPER, "kvmap:v1:$mapId".toByteArray())
        } catch (e: Throwable) {
            runCatching { raf.close() }
            throw e
        }
    }

    /** Расшифрованный тайл z/x/y или null (тайла нет). Запись тайла: 12 байт IV, затем шифротекст с тегом. */
    @Synchronized
    override fun tile(z: Int, x: Int, y: Int): ByteArray? {
        val e = index[key(z, x.toLong(), y.toLong())] ?: return null
        // Records shorter than the IV, or reaching past the end of the file, return null. Writing
        // the check as offset > length - len avoids overflowing offset + len.
        if (e.len < 12 || e.offset < 0 || e.offset > raf.length() - e.len) return null
        val rec = ByteArray(e.len)
        raf.seek(e.offset)
        raf.readFully(rec)
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(tileKey, "AES"),
            GCMParameterSpec(128, rec.copyOfRange(0, 12))
        )
        // A failed GCM tag check throws AEADBadTagException here instead of returning null.
        return aes.doFinal(rec, 12, rec.size - 12)
    }

    override fun close() {
        runCatching { raf.close() }
    }

    private fun tileLat(y: Double, n: Double): Double {
        val t = PI * (1.0 - 2.0 * y / n)
        return Math.toDegrees(atan(sinh(t)))
    }

    /**
     * z sits at bit 58, x at bit 29 and y in the low bits. Keys are distinct only while x and y
     * are below 2^29.
     */
    private fun key(z: Int, x: Long, y: Long): Long = (z.toLong() shl 58) or (x shl 29) or y

    private class Entry(val offset: Long, val len: Int)

    /**
     * With an odd length the last character is dropped. A non-hex character throws.
     */
    private fun String.hexToBytes(): ByteArray =
        ByteArray(length / 2) { ((this[it * 2].digitToInt(16) shl 4) or this[it * 2 + 1].digitToInt(16)).toByte() }

    /** HKDF-SHA256: соль — перец приложения, входной ключ — ключ карты. */
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info)
        // This is a single HKDF expand block, T(1) = HMAC(PRK, info || 0x01). Its 32 bytes are the
        // full SHA-256 output and serve as an AES-256 key.
        mac.update(1)
        return mac.doFinal().copyOf(32)
    }
}
