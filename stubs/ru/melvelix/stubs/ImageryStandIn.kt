/*
 * Stand-in: the Esri World Imagery tile service that ArcheoScan stitches (ArcheoScan.imageryHost). It answers
 * /ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}, as the service orders it, with a 256-px JPEG of
 * the synthetic Landscape seen from above; other paths 404.
 */
package ru.melvelix.stubs

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object ImageryStandIn {
    private val path = Regex("/ArcGIS/rest/services/World_Imagery/MapServer/tile/(\\d+)/(\\d+)/(\\d+)")

    /** Starts the service on 127.0.0.1; returns its scheme and host. */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val (z, y, x) = path.matchEntire(request.requestUrl?.encodedPath ?: "")?.destructured
                    ?: return MockResponse().setResponseCode(404)
                val bmp = Landscape.tile(z.toInt(), x.toInt(), y.toInt(), Landscape::colour)
                val jpeg = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(jpeg.toByteArray()))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }
}
