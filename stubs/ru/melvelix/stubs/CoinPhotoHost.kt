/*
 * Stand-in: the coin photo host (coin-photos.example) that the "img" prefix of the coin catalogue asset names.
 * It draws each photo asked for as a plain WebP: a coin (thumb/{id}.webp, img/{id}-{n}.webp) is one solid disc,
 * a ruler's portrait (rulers/{id}.webp) one solid square, coloured by the id so that they tell apart; other paths 404.
 */
package ru.melvelix.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object CoinPhotoHost {
    private val path = Regex("/(thumb|img|rulers)/(\\d+)(-\\d+)?\\.webp")

    /** Starts the host on 127.0.0.1; returns its scheme and host. */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val m = path.matchEntire(request.requestUrl?.encodedPath ?: "")
                    ?: return MockResponse().setResponseCode(404)
                val (kind, id) = m.destructured
                return MockResponse().setHeader("Content-Type", "image/webp")
                    .setBody(Buffer().write(draw(kind == "rulers", id.toInt())))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    private fun draw(portrait: Boolean, id: Int): ByteArray {
        val bmp = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.HSVToColor(floatArrayOf((id * 67 % 360).toFloat(), if (portrait) 0.35f else 0.6f, 0.85f))
        }
        if (portrait) Canvas(bmp).drawRect(0f, 0f, 160f, 160f, paint) else Canvas(bmp).drawCircle(80f, 80f, 76f, paint)
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, it) }.toByteArray()
    }
}
