package ru.melvelix.app.apexdsp.apx

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.CRC32
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.melvelix.app.apexdsp.Signature
import ru.melvelix.app.apexdsp.SignatureMeta

/**
 * `.apx` — контейнер коллекции сигнатур APEX DSP.
 *
 * Формат v1:
 *   "APX1" | version:int | count:int | jsonLen:int | json | float*N | crc32:long
 * N — по объявленным в json frames×coeffs, не до конца потока. CRC-32 считается по
 * [MAGIC … float*N], трейлер — 8 байт в сетевом порядке (big-endian).
 */
object ApxFile {

    private const val MAGIC = "APX1"
    private const val VERSION = 1
    const val EXTENSION = "apx"

    const val MIME = "application/octet-stream"

    /** Предел числа float в одной матрице: страховка от файла с огромными frames×coeffs. */
    private const val MAX_VALUES = 64 * 1024 * 1024

    /** Предел длины манифеста в байтах. */
    private const val MAX_JSON = 8 * 1024 * 1024

    /**
     * ignoreUnknownKeys lets manifests with extra fields still load. encodeDefaults writes every
     * field, app included.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Манифест коллекции: метаданные записей, сами матрицы идут бинарным блоком. */
    @Serializable
    data class Manifest(
        val collection: String = "",
        val author: String = "",
        val note: String = "",
        val createdAt: Long = 0L,
        val app: String = "apex-dsp/1",
        val items: List<SignatureMeta> = emptyList(),
    )

    /** Манифест и число записей из заголовка, без чтения float. */
    class Preview(val manifest: Manifest, val count: Int)

    class BadFormat(message: String) : Exception(message)

    fun write(
        out: OutputStream,
        items: List<Signature>,
        collection: String = "",
        author: String = "",
        note: String = "",
    ) {
        val manifest = Manifest(
            collection = collection,
            author = author,
            note = note,
            createdAt = System.currentTimeMillis(),
            items = items.map { it.meta },
        )
        val jsonBytes = json.encodeToString(manifest).toByteArray(Charsets.UTF_8)

        // CRC считается по всем байтам, прошедшим через crcOut.
        val crc = CRC32()
        val crcOut = CrcOutputStream(out.buffered(), crc)
        val data = DataOutputStream(crcOut)

        /**
         * writeBytes keeps only the low byte of each char, which is exact for the ASCII magic (4
         * bytes).
         */
        data.writeBytes(MAGIC)
        data.writeInt(VERSION)
        data.writeInt(items.size)
        data.writeInt(jsonBytes.size)
        data.write(jsonBytes)

        for (s in items) {
            // Пишем ровно frames×coeffs float матрицы.
            val n = s.frames * s.coeffs
            // Elements beyond frames×coeffs are silently dropped, because the reader sizes each
            // matrix from the manifest alone.
            require(s.mfcc.size >= n) { "Матрица короче, чем обещает паспорт: ${s.meta.uid}" }
            for (i in 0 until n) data.writeFloat(s.mfcc[i])
        }

        // Трейлер пишем в crcOut.inner, мимо CRC.
        data.flush()
        /**
         * The trailer goes to the same buffered stream, so its 8 bytes land after the floats but
         * stay out of crc.value.
         */
        val trailer = DataOutputStream(crcOut.inner)
        // Long из CRC32 укладывается в 32 бита, знак не появляется.
        trailer.writeLong(crc.value)
        /**
         * This flush is required because the buffered wrapper around out is never closed here.
         * Without it the tail of the file could stay in its buffer. The caller still owns and
         * closes out.
         */
        trailer.flush()
    }

    /** Разбирает весь файл: манифест и матрицы. */
    @Throws(IOException::class, BadFormat::class)
    fun read(input: InputStream): Pair<Manifest, List<Signature>> {
        val crc = CRC32()
        val crcIn = CrcInputStream(input.buffered(), crc)
        val data = DataInputStream(crcIn)

        // На усечённом файле readFully бросает EOFException.
        val magic = ByteArray(4).also { data.readFully(it) }.toString(Charsets.US_ASCII)
        if (magic != MAGIC) throw BadFormat("Это не файл APEX DSP (.apx)")

        val version = data.readInt()
        // Only newer versions are refused; any value up to VERSION passes.
        if (version > VERSION) throw BadFormat("Файл новее приложения (версия формата $version)")

        val count = data.readInt()
        if (count < 0) throw BadFormat("Испорченный заголовок: count = $count")

        val jsonLen = data.readInt()
        if (jsonLen <= 0 || jsonLen > MAX_JSON) {
            throw BadFormat("Испорченный заголовок: jsonLen = $jsonLen")
        }
        val jsonBytes = ByteArray(jsonLen).also { data.readFully(it) }
        // Any parse failure is reported as BadFormat rather than a serialization exception.
        val manifest = runCatching { json.decodeFromString<Manifest>(jsonBytes.decodeToString()) }
            .getOrElse { throw BadFormat("Не разобрать манифест: ${it.message}") }

        // Floats are read per manifest item, so the header count must agree with the manifest or
        // the block boundaries are meaningless.
        if (manifest.items.size != count) {
            throw BadFormat("Манифест обещает ${manifest.items.size} записей, заголовок — $count")
        }

        val items = ArrayList<Signature>(count)
        for (meta in manifest.items) {
            // Multiply as Long so frames×coeffs cannot wrap before the limit check. For example,
            // 65536×65536 = 4 294 967 296 becomes 0 in Int. Zero or negative dimensions are
            // rejected too.
            val n = meta.frames.toLong() * meta.coeffs.toLong()
            if (n <= 0 || n > MAX_VALUES) {
                throw BadFormat("Недопустимый размер матрицы у «${meta.targetName}»")
            }
            // n is at most MAX_VALUES = 67 108 864, so toInt is exact. That is up to 256 MiB of
            // floats per matrix.
            val values = FloatArray(n.toInt())
            for (i in values.indices) values[i] = data.readFloat()
            items += Signature(meta, values)
        }

        // Трейлер читаем в обход crcIn, иначе он влезет в свой же CRC.
        // expected считаем из crc ДО чтения трейлера; без трейлера проверка пропускается.
        val expected = crc.value
        // DataInputStream does not buffer, so crcIn.inner is positioned right after the last
        // float. A missing or short trailer makes runCatching return null.
        val stored = runCatching { DataInputStream(crcIn.inner).readLong() }.getOrNull()
        if (stored != null && stored != expected) {
            throw BadFormat("Файл повреждён: не сошлась контрольная сумма")
        }

        return manifest to items
    }

    /** Только манифест и число записей, без матриц. */
    @Throws(IOException::class, BadFormat::class)
    fun preview(input: InputStream): Preview {
        val data = DataInputStream(input.buffered())
        val magic = ByteArray(4).also { data.readFully(it) }.toString(Charsets.US_ASCII)
        if (magic != MAGIC) throw BadFormat("Это не файл APEX DSP (.apx)")
        data.readInt() // version
        val count = data.readInt()
        val jsonLen = data.readInt()
        if (jsonLen <= 0 || jsonLen > MAX_JSON) throw BadFormat("Испорченный заголовок")
        val jsonBytes = ByteArray(jsonLen).also { data.readFully(it) }
        val manifest = runCatching { json.decodeFromString<Manifest>(jsonBytes.decodeToString()) }
            .getOrElse { throw BadFormat("Не разобрать манифест: ${it.message}") }
        return Preview(manifest, count)
    }

    /** Имя файла по названию коллекции, кириллица транслитерируется. */
    fun fileName(title: String): String {
        // For example, "Мой сбор 2" becomes "moy-sbor-2". Characters outside a-z0-9 after
        // transliteration collapse to single dashes.
        val slug = title.lowercase()
            .map { translit[it] ?: it }
            .joinToString("")
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(40)
        val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // A title that yields no letters or digits falls back to "signatures".
        return "apex-${slug.ifBlank { "signatures" }}-$stamp.$EXTENSION"
    }

    /** Транслитерация строчной кириллицы в латиницу для имени файла. */
    private val translit = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
        'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m",
        'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
        'ф' to "f", 'х' to "h", 'ц' to "c", 'ч' to "ch", 'ш' to "sh", 'щ' to "sch",
        'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya",
    )

    /** Обновляет CRC по прочитанным байтам. */
    private class CrcInputStream(val inner: InputStream, val crc: CRC32) : InputStream() {
        // End of stream (-1) or an empty read leaves the CRC untouched.
        override fun read(): Int = inner.read().also { if (it >= 0) crc.update(it) }
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            inner.read(b, off, len).also { if (it > 0) crc.update(b, off, it) }
        override fun close() = inner.close()
    }

    /** Обновляет CRC по записанным байтам. */
    private class CrcOutputStream(val inner: OutputStream, val crc: CRC32) : OutputStream() {
        /**
         * CRC32.update(Int) uses the low 8 bits, the same byte that write(Int) emits.
         */
        override fun write(b: Int) { inner.write(b); crc.update(b) }
        override fun write(b: ByteArray, off: Int, len: Int) {
            inner.write(b, off, len); crc.update(b, off, len)
        }
        override fun flush() = inner.flush()
        override fun close() = inner.close()
    }
}
