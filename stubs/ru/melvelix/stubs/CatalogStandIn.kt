/*
 * Stand-in: the APEX DSP signature catalog (apexdsp/cloud/Catalog.kt, `Catalog.base`), whose server can't be had
 * here. A MockWebServer on 127.0.0.1 answering list.php and get.php as Catalog calls them: the search text comes as
 * the query's unnamed values, and its words must all be found in a pack's title, description, detector, coil,
 * author or target names; the page flag and each pack's id go under the blank JSON key the client reads. Both need a
 * session's Bearer token, which the catalog checks with the app's account server (AppServer's profile at Api.base). The packs are real .apx files, written with the app's ApxFile from signatures that the
 * app's Mfcc takes of synthetic detector passes over each target.
 */
package ru.melvelix.stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import ru.melvelix.app.apexdsp.Signature
import ru.melvelix.app.apexdsp.SignatureMeta
import ru.melvelix.app.apexdsp.TargetClass
import ru.melvelix.app.apexdsp.apx.ApxFile
import ru.melvelix.app.apexdsp.dsp.Mfcc
import ru.melvelix.app.data.Api

object CatalogStandIn : Dispatcher() {
    private const val PAGE = 20
    private const val RATE = 48_000
    private val client = OkHttpClient()

    /** A target in a pack: its name, class, the detector's tone over it (Hz) and its depth (cm). */
    private class Target(val name: String, val cls: TargetClass, val hz: Float, val depthCm: Int)

    private class Pack(
        val id: String, val title: String, val author: String, val description: String,
        val mdModel: String, val coilType: String, val updatedAt: Long, val downloads: Int, val rating: Float,
        val targets: List<Target>,
    ) {
        val apx: ByteArray by lazy {
            val sigs = targets.mapIndexed { i, t ->
                val mfcc = pass(t.hz)
                Signature(SignatureMeta("$id-${i + 1}", t.name, t.cls.name, mdModel, coilType, t.depthCm,
                    author = author, collection = title, createdAt = updatedAt, sampleRate = RATE,
                    frames = mfcc.size / 13, coeffs = 13, peakHz = t.hz), mfcc)
            }
            ByteArrayOutputStream().also { ApxFile.write(it, sigs, title, author, description) }.toByteArray()
        }
        val words get() = listOf(title, description, mdModel, coilType, author) + targets.map { it.name }
    }

    private val packs = listOf(
        Pack("imperial-coins", "Монеты Империи", "Коллекционер", "Медь и серебро XVIII–XIX веков на суглинке",
            "Equinox 800", "11\" DD", 1_764_000_000_000, 412, 4.6f, listOf(
                Target("Пятак 1770", TargetClass.COIN, 950f, 15), Target("Денга 1750", TargetClass.COIN, 1150f, 12),
                Target("Гривенник серебро", TargetClass.COIN, 1400f, 10))),
        Pack("field-iron", "Железо на пашне", "Поисковик", "Гвозди, проволока и пробки, чтобы не копать их",
            "Deus 2", "9\" FMF", 1_762_000_000_000, 168, 4.1f, listOf(
                Target("Гвоздь кованый", TargetClass.NAIL, 330f, 9), Target("Проволока", TargetClass.WIRE, 420f, 6),
                Target("Пробка", TargetClass.CAP, 780f, 4))),
        Pack("crosses", "Кресты и иконки", "Поисковик", "Нательные кресты и складни, медь и бронза",
            "Equinox 800", "6\" DD", 1_760_000_000_000, 97, 4.8f, listOf(
                Target("Крест нательный", TargetClass.CROSS, 1250f, 18), Target("Складень", TargetClass.CROSS, 880f, 22))),
    )

    /** Starts the server on 127.0.0.1 and returns its base address (no trailing slash, as Catalog.base is joined). */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return reply(400, fail("Нет адреса"))
        val signedIn = known(request.getHeader("Authorization")?.removePrefix("Bearer "))
        return when (url.encodedPath) {
            "/api/apexdsp/list.php" -> {
                if (!signedIn) return reply(200, fail("Войдите, чтобы открыть каталог"))
                // The client sends its search text and detector model as values without names.
                val words = (0 until url.querySize).filter { url.queryParameterValue(it) == null }
                    .flatMap { url.queryParameterName(it).lowercase().split(' ').filter(String::isNotBlank) }
                val found = packs.filter { p -> words.all { w -> p.words.any { it.lowercase().contains(w) } } }
                val page = url.queryParameter("page")?.toIntOrNull() ?: 0
                reply(200, buildJsonObject {
                    put("", true); put("total", found.size)
                    put("items", buildJsonArray { found.drop(page * PAGE).take(PAGE).forEach { add(item(it)) } })
                })
            }
            "/api/apexdsp/get.php" -> {
                if (!signedIn) return reply(401, fail("Нужен вход"))
                val pack = packs.firstOrNull { it.id == url.queryParameter("id") } ?: return reply(404, fail("Нет такой сборки"))
                MockResponse().setHeader("Content-Type", ApxFile.MIME).setBody(Buffer().write(pack.apx))
            }
            else -> reply(404, fail("Нет такого адреса"))
        }
    }

    /** The catalog shares the app's accounts: a token is good while the account server's profile answers to it. */
    private fun known(token: String?) = !token.isNullOrBlank() && runCatching {
        client.newCall(Request.Builder().url(Api.base).header("Authorization", "Bearer $token").build()).execute()
            .use { it.isSuccessful }
    }.getOrDefault(false)

    private fun item(p: Pack) = buildJsonObject {
        put("", p.id); put("title", p.title); put("author", p.author); put("description", p.description)
        put("mdModel", p.mdModel); put("coilType", p.coilType); put("count", p.targets.size)
        put("sizeBytes", p.apx.size); put("downloads", p.downloads); put("rating", p.rating); put("updatedAt", p.updatedAt)
    }

    /**
     * The MFCC frames of one pass of the coil over a target (a tone of [hz] swelling and fading over 600 ms), each
     * coefficient but the first less its mean, as the app records a signature.
     */
    private fun pass(hz: Float): FloatArray {
        val n = RATE * 6 / 10
        val x = FloatArray(n) { i -> (0.3 * sin(PI * i / n).let { it * it } * sin(2 * PI * hz * i / RATE)).toFloat() }
        val mfcc = Mfcc(RATE, 1024, 26, 13, 60f, 6000f)
        val frames = (0..n - 1024 step 512).map { off -> FloatArray(13).also { mfcc.process(x, off, it) } }
        val out = FloatArray(frames.size * 13)
        frames.forEachIndexed { f, v -> v.copyInto(out, f * 13) }
        for (d in 1 until 13) {
            val mean = frames.sumOf { it[d].toDouble() }.toFloat() / frames.size
            for (f in frames.indices) out[f * 13 + d] -= mean
        }
        return out
    }

    private fun fail(error: String) = buildJsonObject { put("", false); put("error", error) }
    private fun reply(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}
