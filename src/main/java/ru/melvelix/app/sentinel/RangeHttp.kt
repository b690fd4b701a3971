package ru.melvelix.app.sentinel

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

/** HTTP Range-клиент на HttpURLConnection.
 *  Режим «только Wi-Fi» живёт здесь: одна точка проверки перед каждым запросом. */
object RangeHttp {

    const val OFFLINE = "включён режим «только по Wi-Fi» — сейчас не Wi-Fi"

    val bytes = AtomicLong()      // учёт сетевого трафика
    val requests = AtomicLong()

    /** Условие «можно идти в сеть»; по умолчанию разрешено.
     *  Читается на каждый запрос. */
    @Volatile var allowNetwork: () -> Boolean = { true }

    fun range(url: String, from: Long, len: Int): ByteArray = open(url).let {
        // The Range end is inclusive: from=100, len=50 gives "bytes=100-149". A len of 0 or less
        // makes the end fall before the start.
        it.setRequestProperty("Range", "bytes=$from-${from + len - 1}")
        try {
            val code = it.responseCode
            // A server that ignores Range answers 200 with the whole file, so anything but 206 is
            // rejected rather than taken as the slice.
            if (code != HttpURLConnection.HTTP_PARTIAL)
                throw java.io.IOException("HTTP $code вместо 206 для $url")
            readAll(it)
        } finally { it.disconnect() }
    }

    /** POST JSON с ответом JSON. Тот же учёт bytes/requests
     *  и тот же гейт только по Wi-Fi. */
    fun postJson(url: String, body: String): String = open(url).let {
        it.requestMethod = "POST"
        it.doOutput = true
        it.setRequestProperty("Content-Type", "application/json")
        it.setRequestProperty("Accept", "application/geo+json, application/json")
        try {
            // The body must be written before responseCode is read, because reading the code sends
            // the request.
            it.outputStream.use { out -> out.write(body.toByteArray()) }
            val code = it.responseCode
            if (code !in 200..299)
                throw java.io.IOException("HTTP $code от $url")
            String(readAll(it))
        } finally { it.disconnect() }
    }

    private fun open(url: String): HttpURLConnection {
        // The gate runs before the counter, so refused requests are not counted.
        if (!allowNetwork()) throw java.io.IOException(OFFLINE)
        requests.incrementAndGet()
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            setRequestProperty("User-Agent", "MELVELIX-Android")
        }
    }

    private fun readAll(c: HttpURLConnection): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        c.inputStream.use { it.copyTo(out) }
        // Only response bodies are counted, not request bodies or headers.
        bytes.addAndGet(out.size().toLong())
        return out.toByteArray()
    }

    /**
     * Timeouts are read as each connection opens, so a change affects later requests only.
     */
    var connectTimeoutMs = 15_000
    var readTimeoutMs = 30_000
}
