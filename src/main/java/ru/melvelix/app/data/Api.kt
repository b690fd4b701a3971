/*
 * Wraps a JSON-over-HTTP backend as suspend calls that return decoded response types. Every
 * request goes through getString or postJson, which run the blocking OkHttp call on the IO
 * dispatcher, append the path to base and add a bearer header when token is set. Callers set base
 * and token on this shared singleton, and one lenient Json instance decodes every response.
 */
package ru.melvelix.app.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Api {
    /**
     * Unknown response keys are ignored, and coerceInputValues lets a null or unknown enum value
     * for a non-nullable property that has a default fall back to that default instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    var base: String = "https://melvelix.ru"
    /**
     * Read on every request, so setting or clearing it changes the header of all later calls; null
     * sends no Authorization header.
     */
    var token: String? = null

    /** GET relative to [base]; a non-2xx response is raised as [ApiException]. */
    private suspend fun getString(path: String): String = withContext(Dispatchers.IO) {
        val b = Request.Builder().url(base.trimEnd(*charArrayOf()) + path)
        token?.let { b.header("Authorization", "Bearer $it") }
        client.newCall(b.build()).execute().use { r ->
            val s = r.body?.string() ?: ""
            // The body is read before the status check so the error text travels with the status
            // code in the exception.
            if (!r.isSuccessful) throw ApiException(r.code, s)
            s
        }
    }

    /** POST of a JSON payload; the response body is returned whatever the status code. */
    private suspend fun postJson(path: String, body: String): String = withContext(Dispatchers.IO) {
        val b = Request.Builder().url(base.trimEnd(*charArrayOf()) + path)
            .post(body.toRequestBody("application/json".toMediaType()))
        token?.let { b.header("Authorization", "Bearer $it") }
        // Because errors are not raised here, login, register and setNickname decode an error body
        // as their normal response type, so a failure shows only in that type's fields or as a
        // decoding exception.
        client.newCall(b.build()).execute().use { r -> r.body?.string() ?: "" }
    }

    suspend fun maps(category: String? = null, q: String? = null): MapsResponse {
        // Only non-null arguments add parameters, each value URL-encoded as UTF-8, so category "a
        // b" alone gives /api/maps.php?category=a+b, and with both null there is no query string.
        val params = mutableListOf<String>()
        category?.let { params += "category=" + URLEncoder.encode(it, "UTF-8") }
        q?.let { params += "" + URLEncoder.encode(it, "UTF-8") }
        val path = "/api/maps.php" + if (params.isNotEmpty()) "?" + params.joinToString("&") else ""
        return json.decodeFromString(MapsResponse.serializer(), getString(path))
    }

    suspend fun news(): NewsResponse =
        json.decodeFromString(NewsResponse.serializer(), getString("/api/news.php"))

    suspend fun support(): SupportResponse =
        json.decodeFromString(SupportResponse.serializer(), getString("/api/support.php"))

    /** Raw JSON of /api/resources.php; parse it with [parseResources]. */
    suspend fun resourcesRaw(): String = getString("/api/resources.php")
    /**
     * Makes no network call, so a raw string fetched earlier can be decoded at any time.
     */
    fun parseResources(raw: String): ResourcesResponse =
        json.decodeFromString(ResourcesResponse.serializer(), raw)

    suspend fun coins(): CoinsResponse =
        json.decodeFromString(CoinsResponse.serializer(), getString("/api/coins.php"))

    suspend fun governor(id: Int): GovernorResponse =
        json.decodeFromString(GovernorResponse.serializer(), getString("/api/governor.php?id=$id"))

    /**
     * jsonStr escapes the credentials, so quotes or backslashes in them cannot break the payload.
     */
    suspend fun login(email: String, password: String): AuthResponse =
        json.decodeFromString(
            AuthResponse.serializer(),
            postJson("/api/login.php", """{"email":${jsonStr(email)},"password":${jsonStr(password)}}"""),
        )

    /**
     * A null name is sent as an empty string, not omitted and not JSON null.
     */
    suspend fun register(email: String, password: String, name: String?): AuthResponse =
        json.decodeFromString(
            AuthResponse.serializer(),
            postJson(
                "/api/register.php",
                """{"email":${jsonStr(email)},"password":${jsonStr(password)},"name":${jsonStr(name ?: "")}}"""
            ),
        )

    suspend fun me(): MeResponse =
        json.decodeFromString(MeResponse.serializer(), getString(""))

    suspend fun setNickname(nick: String): MeResponse =
        json.decodeFromString(
            MeResponse.serializer(),
            postJson("", """{"nickname":${jsonStr(nick)}}"""),
        )

    suspend fun download(id: Int): DownloadResponse =
        json.decodeFromString(DownloadResponse.serializer(), getString("/api/download.php?id=$id"))

    /** [s] as a quoted, escaped JSON string literal. */
    private fun jsonStr(s: String): String = JsonPrimitive(s).toString()
}
