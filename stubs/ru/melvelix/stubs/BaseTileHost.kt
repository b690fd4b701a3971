/*
 * Stand-in: the tile servers of the map viewer's base layers (BaseTiles: Esri World Imagery and its place names,
 * OpenStreetMap). It draws each z/x/y tile asked for as a plain PNG that tells the layers apart: the imagery solid
 * green, the OSM map solid beige, both with a thin tile border; the names layer transparent with "z/x/y" in white, three times down the tile.
 * Paths: /imagery/{z}/{y}/{x}, /names/{z}/{y}/{x}, /osm/{z}/{x}/{y}.png; other paths 404.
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

object BaseTileHost {
    const val IMAGERY = 0xFF2E6B3A.toInt()
    const val OSM = 0xFFEDE3CC.toInt()
    private val yx = Regex("/(imagery|names)/(\\d+)/(\\d+)/(\\d+)")
    private val xy = Regex("/osm/(\\d+)/(\\d+)/(\\d+)\\.png")

    /** Starts the host on 127.0.0.1; returns its scheme and host. */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath ?: ""
                val png = yx.matchEntire(path)?.destructured?.let { (layer, z, y, x) -> draw(layer, "$z/$x/$y") }
                    ?: xy.matchEntire(path)?.destructured?.let { (z, x, y) -> draw("osm", "$z/$x/$y") }
                    ?: return MockResponse().setResponseCode(404)
                return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    private fun draw(layer: String, zxy: String): ByteArray {
        val bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        if (layer == "names") {
            val white = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 22f; textAlign = Paint.Align.CENTER }
            for (y in listOf(40f, 134f, 228f)) c.drawText(zxy, 128f, y, white)
        } else {
            c.drawColor(if (layer == "osm") OSM else IMAGERY)
            c.drawRect(0.5f, 0.5f, 255.5f, 255.5f, Paint().apply { style = Paint.Style.STROKE; color = Color.GRAY })
        }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
