/*
 * Stand-in: the AWS Terrarium elevation tiles that ArcheoScan reads for relief (ArcheoScan.demHost). It answers
 * /elevation-tiles-prod/terrarium/{z}/{x}/{y}.png with a 256-px PNG of the synthetic Landscape's heights, each
 * encoded as Terrarium does: R·256 + G + B/256 = metres + 32768. Other paths 404.
 */
package ru.melvelix.stubs

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import kotlin.math.floor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object TerrariumStandIn {
    private val path = Regex("/elevation-tiles-prod/terrarium/(\\d+)/(\\d+)/(\\d+)\\.png")

    /** Starts the service on 127.0.0.1; returns its scheme and host. */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val (z, x, y) = path.matchEntire(request.requestUrl?.encodedPath ?: "")?.destructured
                    ?: return MockResponse().setResponseCode(404)
                val bmp = Landscape.tile(z.toInt(), x.toInt(), y.toInt()) { lat, lon -> encode(Landscape.elevation(lat, lon)) }
                val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png.toByteArray()))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    private fun encode(metres: Double): Int {
        val v = metres + 32768
        val whole = floor(v).toInt()
        return ((whole shr 8) shl 16) or ((whole and 0xFF) shl 8) or floor((v - whole) * 256).toInt()
    }
}
