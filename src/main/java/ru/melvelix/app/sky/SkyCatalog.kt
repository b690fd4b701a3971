/*
 * Holds the sky map's stars, constellation segments and constellation names as process-wide state.
 * Startup values are a hard-coded bright-star set and built-in figures; later loads replace them
 * from a bundled asset, a disk cache and the server. loadCached should run first: it applies the
 * asset once with force, then the cached server copy. refresh downloads the catalog on the IO
 * dispatcher, estimates the server clock offset and writes the raw response to disk only when
 * apply accepts it. apply and parse turn positional JSON arrays into SkyStar rows and hip-keyed
 * SkyLine segments, rejecting a non-forced update that would shrink the visible star count by more
 * than a fifth.
 */
package ru.melvelix.app.sky

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.melvelix.app.data.Api

/**
 * Каталог звёзд с сервера (до mag 6) с дисковым кэшем,
 * плюс встроенный запасной набор ярких звёзд (работает без сети).
 */
object SkyCatalog {
    /**
     * Magnitude cutoff, used as the mag query parameter and in apply for both the shrink check and
     * the filter on stars. Larger values are fainter, so 6.0 keeps every star of magnitude 6.0 or
     * brighter.
     */
    private const val MAG = 6.0
    /**
     * Used only through parseToJsonElement; every field is read by hand from the generic
     * JsonObject tree rather than decoded into classes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * One client shared by every refresh. A connect longer than 15 s or a read longer than 30 s
     * raises an exception, which refresh returns as its error text.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    /**
     * Starts as the built-in bright stars so the map has content before any load. apply swaps in a
     * new list rather than changing this one, so a reader holding the old reference keeps a
     * consistent snapshot.
     */
    @Volatile var stars: List<SkyStar> = builtIn()
        private set
    /**
     * Empty only until the init block fills it with built-in segments. Afterwards apply replaces
     * it only when a payload carries a lines array.
     */
    @Volatile var lines: List<SkyLine> = emptyList()
        private set
    /**
     * Maps constellation code to display name. init seeds it from the built-in figures, and apply
     * replaces it whole when a payload has a constellations object, so codes missing from the new
     * map lose their names.
     */
    @Volatile var constellationNames: Map<String, String> = emptyMap()
        private set

    /** Смещение часов сервера относительно локальных. 0, пока не синхронизировались. */
    @Volatile var clockOffsetMs: Long = 0
        /**
         * Written only by refresh, and only when the response carries server_time_ms.
         */
        private set
    /**
     * Equals local time until a refresh has read server_time_ms. Example: local time 1 000 000
     * with an offset of 3 900 gives 1 003 900.
     */
    fun nowMs(): Long = System.currentTimeMillis() + clockOffsetMs

    /**
     * Local time of the last refresh that got past the HTTP status check. It starts at zero, so
     * the first refresh is never throttled.
     */
    @Volatile private var lastSyncMs: Long = 0

    /**
     * Calls mkdirs on every use so both reading and writing can assume the sky directory exists;
     * catalog.json itself may still be absent.
     */
    private fun file(ctx: Context) = File(File(ctx.filesDir, "sky").also { it.mkdirs() }, "catalog.json")

    /** Загрузить офлайн-комплект из assets (идёт с APK) и поверх него диск-кэш. */
    fun loadCached(ctx: Context) {
        // Makes the asset load happen once per process; later calls only re-apply the disk cache
        // on top of the current data.
        if (!assetLoaded) {
            // офлайн-запасной каталог из assets
            runCatching {
                val txt = ctx.assets.open("sky/catalog.json").bufferedReader().use { it.readText() }
                val obj = json.parseToJsonElement(txt).jsonObject
                // force=true accepts the asset even when it holds fewer stars than the current
                // list, so it always replaces the 22 built-in stars if it parses.
                apply(obj, force = true)
            }
            // Set even when the asset is missing or malformed, because runCatching has swallowed
            // the error; the asset is not tried again.
            assetLoaded = true
        }
        // кэш последнего обновления с сервера (если уже скачан)
        val f = file(ctx)
        // Applied without force after the asset, so the cached server copy wins only if it keeps
        // at least 80% of the current star count. Read or parse errors are ignored.
        if (f.exists()) runCatching { apply(json.parseToJsonElement(f.readText()).jsonObject, force = false) }
    }
    /**
     * Declared below loadCached but still initialized before any call, because the object's
     * initializers all run on first access.
     */
    @Volatile private var assetLoaded = false

    /** Обновить с сервера (не чаще minInterval). Возвращает сообщение об ошибке или null. */
    suspend fun refresh(ctx: Context, minIntervalMs: Long = 600_000): String? = withContext(Dispatchers.IO) {
        // A call within minIntervalMs of the last sync returns null, the same value as success, so
        // callers cannot tell a skipped refresh from a completed one. Passing 0 always downloads.
        if (System.currentTimeMillis() - lastSyncMs < minIntervalMs) return@withContext null
        try {
            // Start of the round trip. Together with t1, taken after the body is read, it gives
            // the midpoint used for the clock offset.
            val t0 = System.currentTimeMillis()
            // The trailing slash is trimmed from Api.base so the path joins with exactly one
            // slash.
            val req = Request.Builder().url(Api.base.trimEnd('/') + "/api/sky.php?action=catalog&mag=$MAG").build()
            // use closes the response on every exit, including the early return for an HTTP error.
            http.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // The body is read before the status check. A non-2xx status returns a message and
                // leaves lastSyncMs unchanged, so the next call retries without waiting.
                if (!resp.isSuccessful) return@withContext "каталог звёзд недоступен (HTTP ${resp.code})"
                // The offset below assumes the server stamped its time halfway through the round
                // trip. Example: t0 = 1000, t1 = 1200 and server time 5000 give an offset of 5000
                // − 1100 = 3900 ms.
                val obj = json.parseToJsonElement(raw).jsonObject
                // RTT‑компенсированное смещение часов сервера
                obj["server_time_ms"]?.jsonPrimitive?.longOrNull?.let { srv ->
                    val t1 = System.currentTimeMillis(); clockOffsetMs = srv - (t0 + t1) / 2
                }
                // Raw text is cached only after apply accepted it, so the disk file never holds a
                // payload that failed parsing or the shrink check.
                if (apply(obj, force = false)) file(ctx).writeText(raw)
            }
            // Also reached when apply rejected the payload, so a rejected catalog still starts the
            // throttle interval. Network, parse and write exceptions return their message, or a
            // fallback text when the message is null.
            lastSyncMs = System.currentTimeMillis(); null
        } catch (e: Exception) { e.message ?: "нет связи" }
    }

    /** Разобрать ответ. force=true — принять целиком, даже если сервер отдал меньше звёзд. */
    private fun apply(obj: JsonObject, force: Boolean): Boolean {
        // A payload without a stars array, or with no usable rows, leaves stars, lines and names
        // all unchanged.
        val parsed = parse(obj) ?: return false
        // Shrink guard: with 5000 current stars, the new payload needs at least 4000 stars at or
        // brighter than MAG. At 3999 the whole payload is rejected, lines and names included.
        // force skips the check.
        if (!force && parsed.count { it.mag <= MAG } < stars.size * 0.8) return false
        // Indexes all parsed stars, including those fainter than MAG, so a line endpoint may be a
        // star that stars will not keep. With duplicate hip numbers, the last row wins.
        val byHip = parsed.filter { it.hip != null }.associateBy { it.hip!! }
        // Each entry is [code, hipA, hipB]. Entries that are not arrays, have fewer than three
        // items, carry non-integer hips or name hips absent from the payload are dropped silently.
        val ln = (obj["lines"] as? JsonArray)?.mapNotNull { el ->
            val t = el as? JsonArray ?: return@mapNotNull null
            val a = byHip[t.getOrNull(1)?.jsonPrimitive?.intOrNull ?: return@mapNotNull null] ?: return@mapNotNull null
            val b = byHip[t.getOrNull(2)?.jsonPrimitive?.intOrNull ?: return@mapNotNull null] ?: return@mapNotNull null
            // t[0] exists here because index 2 was already read above.
            SkyLine(t[0].jsonPrimitive.content, a, b)
        }
        // parsed is already sorted by magnitude, so the filtered list stays brightest first.
        stars = parsed.filter { it.mag <= MAG }
        // A payload without lines keeps the current segments, whether built-in or from an earlier
        // payload.
        if (ln != null) lines = ln
        (obj["constellations"] as? JsonObject)?.let {
            // Values are taken as primitive content, so a numeric value becomes its text.
            constellationNames = it.mapValues { e -> e.value.jsonPrimitive.content }
        }
        // true tells refresh it may cache the raw payload.
        return true
    }

    /**
     * Rows are positional arrays [id, hip, name, bayer, ra, dec, mag, bv, pmRa, pmDec]. Returns
     * null when the stars key is missing or no row survives, and apply treats that as a rejection.
     */
    private fun parse(obj: JsonObject): List<SkyStar>? {
        // as? also yields null when stars is present but is not an array.
        val arr = obj["stars"] as? JsonArray ?: return null
        // Non-array rows are skipped, as are rows missing ra, dec or mag. A missing bv stays null
        // and missing proper motion becomes 0.0. Indices 0 to 3 are read directly and must be
        // present in each row.
        val out = arr.mapNotNull { el -> val t = el as? JsonArray ?: return@mapNotNull null
            SkyStar(
                id = t[0].jsonPrimitive.int,
                hip = t[1].jsonPrimitive.intOrNull,
                name = t[2].jsonPrimitive.contentOrNull,
                bayer = t[3].jsonPrimitive.contentOrNull,
                ra = doubleAt(t, 4) ?: return@mapNotNull null,
                dec = doubleAt(t, 5) ?: return@mapNotNull null,
                mag = (doubleAt(t, 6) ?: return@mapNotNull null).toFloat(),
                bv = doubleAt(t, 7)?.toFloat(),
                pmRa = doubleAt(t, 8) ?: 0.0,
                pmDec = doubleAt(t, 9) ?: 0.0,
            ) }.sortedBy { it.mag }
        // Ascending order puts the lowest, brightest magnitude first, e.g. −1.46 before 0.03.
        return out.takeIf { it.isNotEmpty() }
    }

    /**
     * Returns null when the index is past the end, the value is JSON null or the text is not
     * numeric. This lets callers choose with ?: between skipping the row and using a default.
     */
    private fun doubleAt(a: JsonArray, i: Int): Double? = a.getOrNull(i)?.jsonPrimitive?.doubleOrNull

    // ---- Встроенный запасной набор ярчайших звёзд, работает без сети ----
    // Полный каталог — с сервера.
    private fun builtIn(): List<SkyStar> = listOf(
        SkyStar(900001, 32349, "Сириус", "α Большого Пса", 101.2872, -16.7161, -1.46f, 0.01f, -546.01, -1223.08),
        SkyStar(900002, 30438, "Канопус", "α Киля", 95.9880, -52.6957, -0.74f, 0.16f, 19.99, 23.67),
        SkyStar(900003, 71683, "Ригель Кентавра", "α Центавра", 219.9021, -60.8340, -0.27f, 0.71f, -3678.19, 481.84),
        SkyStar(900004, 69673, "Арктур", "α Волопаса", 213.9153, 19.1824, -0.05f, 1.24f, -1093.45, -1999.40),
        SkyStar(900005, 91262, "Вега", "α Лиры", 279.2347, 38.7837, 0.03f, 0.00f, 201.02, 287.46),
        SkyStar(900006, 24608, "Капелла", "α Возничего", 79.1723, 45.9980, 0.08f, 0.80f, 75.52, -427.13),
        SkyStar(900007, 24436, "Ригель", "β Ориона", 78.6345, -8.2016, 0.13f, -0.03f, 1.87, -0.56),
        SkyStar(900008, 37279, "Процион", "α Малого Пса", 114.8255, 5.2250, 0.34f, 0.42f, -716.57, -1034.58),
        SkyStar(900009, 7588, "Ахернар", "α Эридана", 24.4285, -57.2368, 0.46f, -0.16f, 88.02, -40.08),
        SkyStar(900010, 27989, "Бетельгейзе", "α Ориона", 88.7929, 7.4071, 0.42f, 1.85f, 27.33, 10.86),
        SkyStar(900011, 68702, "Хадар", "β Центавра", 210.9559, -60.3730, 0.61f, -0.23f, -33.96, -25.06),
        SkyStar(900012, 97649, "Альтаир", "α Орла", 297.6958, 8.8683, 0.76f, 0.22f, 536.82, 385.54),
        SkyStar(900013, 60718, "Акрукс", "α Южного Креста", 186.6496, -63.0991, 0.76f, -0.24f, -35.37, -14.73),
        SkyStar(900014, 21421, "Альдебаран", "α Тельца", 68.9802, 16.5093, 0.86f, 1.54f, 62.78, -189.36),
        SkyStar(900015, 80763, "Антарес", "α Скорпиона", 247.3519, -26.4320, 0.91f, 1.83f, -10.16, -23.21),
        SkyStar(900016, 65474, "Спика", "α Девы", 201.2983, -11.1613, 0.97f, -0.23f, -42.50, -31.73),
        SkyStar(900017, 37826, "Поллукс", "β Близнецов", 116.3290, 28.0262, 1.14f, 1.00f, -625.69, -45.95),
        SkyStar(900018, 113368, "Фомальгаут", "α Южной Рыбы", 344.4127, -29.6222, 1.16f, 0.15f, 329.22, -164.22),
        SkyStar(900019, 102098, "Денеб", "α Лебедя", 310.3580, 45.2803, 1.25f, 0.09f, 1.56, 1.55),
        SkyStar(900020, 62434, "Мимоза", "β Южного Креста", 191.9303, -59.6888, 1.25f, -0.24f, -48.24, -12.82),
        SkyStar(900021, 49669, "Регул", "α Льва", 152.0930, 11.9672, 1.40f, -0.16f, -249.4, 4.91),
        SkyStar(900022, 11767, "Полярная", "α Малой Медведицы", 37.9546, 89.2641, 1.97f, 0.64f, 44.22, -11.74),
    )

    // Запасные созвездия: узнаваемые фигуры с именами звёзд.
    private class BuiltinCon(val code: String, val name: String,
                             val stars: Map<Int, Triple<Double, Double, Float>>, val chains: List<IntArray>)

    /**
     * Each figure maps hip → (ra, dec, mag) for its vertices and lists chains of hip numbers.
     * Every consecutive pair in a chain becomes one segment, and a chain that repeats its first
     * hip closes the shape; for example, the UMa bowl 54061…54061 yields four segments. Every hip
     * in a chain must be in that figure's map or in builtIn, or starFor throws during object
     * initialization.
     */
    private val BUILTIN_CONSTELLATIONS = listOf(
        BuiltinCon("UMa", "Большая Медведица",
            mapOf(54061 to Triple(165.932, 61.751, 1.79f), 53910 to Triple(165.4603, 56.3824, 2.37f),
                  58001 to Triple(178.4577, 53.6948, 2.44f), 59774 to Triple(183.8565, 57.0326, 3.31f),
                  62956 to Triple(193.5073, 55.9598, 1.77f), 65378 to Triple(200.9814, 54.9254, 2.23f),
                  67301 to Triple(206.8852, 49.3133, 1.86f)),
            listOf(intArrayOf(54061, 53910, 58001, 59774, 54061), intArrayOf(59774, 62956, 65378, 67301))),
        BuiltinCon("UMi", "Малая Медведица",
            mapOf(11767 to Triple(37.9546, 89.2641, 1.97f), 85822 to Triple(263.0541, 86.5865, 4.35f),
                  82080 to Triple(251.4925, 82.0373, 4.21f), 77055 to Triple(236.0147, 77.7945, 4.29f),
                  79822 to Triple(244.3762, 75.7553, 4.95f), 75097 to Triple(230.1822, 71.834, 3.00f),
                  72607 to Triple(222.6764, 74.1555, 2.07f)),
            listOf(intArrayOf(11767, 85822, 82080, 77055, 72607, 75097, 79822, 77055))),
        BuiltinCon("Cas", "Кассиопея",
            mapOf(746 to Triple(2.2945, 59.1498, 2.27f), 3179 to Triple(10.1268, 56.5373, 2.23f),
                  4427 to Triple(14.1772, 60.7167, 2.47f), 6686 to Triple(21.454, 60.2353, 2.68f),
                  8886 to Triple(28.5989, 63.6701, 3.35f)),
            listOf(intArrayOf(746, 3179, 4427, 6686, 8886))),
        BuiltinCon("Ori", "Орион",            // Беллатрикс, Минтака, Альнилам, Альнитак, Саиф, Ригель, Бетельгейзе, Мейсса
            mapOf(27989 to Triple(88.7929, 7.4071, 0.42f), 25336 to Triple(81.2828, 6.3497, 1.64f),
                  25930 to Triple(83.0017, -0.2991, 2.25f), 26311 to Triple(84.0534, -1.2019, 1.69f),
                  26727 to Triple(85.1897, -1.9426, 1.77f), 27366 to Triple(86.9391, -9.6696, 2.09f),
                  24436 to Triple(78.6345, -8.2016, 0.13f), 26207 to Triple(83.7845, 9.9342, 3.39f)),
            listOf(intArrayOf(26207, 27989, 26727, 26311, 25930, 25336, 26207),
                   intArrayOf(27989, 25336), intArrayOf(26727, 27366), intArrayOf(25930, 24436))),
        BuiltinCon("Cyg", "Лебедь",
            mapOf(102098 to Triple(310.358, 45.2803, 1.25f), 100453 to Triple(305.5571, 40.2567, 2.23f),
                  102488 to Triple(311.5528, 33.9703, 2.48f), 97165 to Triple(296.2437, 45.1308, 2.87f),
                  95947 to Triple(292.6804, 27.9597, 3.05f)),
            listOf(intArrayOf(102098, 100453, 95947), intArrayOf(97165, 100453, 102488))),
        BuiltinCon("Lyr", "Лира",
            mapOf(91262 to Triple(279.2347, 38.7837, 0.03f), 91971 to Triple(281.1932, 37.6051, 4.34f),
                  92420 to Triple(282.52, 33.3627, 3.52f), 93194 to Triple(284.7359, 32.6896, 3.25f),
                  92791 to Triple(283.6262, 36.8986, 4.22f)),
            listOf(intArrayOf(91262, 91971, 92420, 93194, 92791, 91971))),
        BuiltinCon("Aql", "Орёл",
            mapOf(97649 to Triple(297.6958, 8.8683, 0.76f), 97278 to Triple(296.5649, 10.6133, 2.72f),
                  98036 to Triple(298.8282, 6.4068, 3.71f)),
            listOf(intArrayOf(97278, 97649, 98036))),
        BuiltinCon("Cru", "Южный Крест",
            mapOf(60718 to Triple(186.6496, -63.0991, 0.76f), 62434 to Triple(191.9303, -59.6888, 1.25f),
                  61084 to Triple(187.7915, -57.1132, 1.59f), 59747 to Triple(183.7863, -58.7489, 2.79f)),
            listOf(intArrayOf(60718, 61084), intArrayOf(62434, 59747))),
        BuiltinCon("Cen", "Центавр",
            mapOf(71683 to Triple(219.9021, -60.834, -0.27f), 68702 to Triple(210.9559, -60.373, 0.61f)),
            listOf(intArrayOf(71683, 68702))),
        BuiltinCon("Sco", "Скорпион",     // Шаула, Лесат — жало; Антарес
            mapOf(80763 to Triple(247.3519, -26.432, 0.91f), 78401 to Triple(240.0833, -22.6217, 2.29f),
                  78820 to Triple(241.3593, -19.8055, 2.62f), 78265 to Triple(239.713, -26.1141, 2.89f),
                  80112 to Triple(245.2971, -25.5928, 2.89f), 81266 to Triple(248.9706, -28.216, 2.82f),
                  82396 to Triple(252.5409, -34.2932, 2.29f), 82514 to Triple(252.9676, -38.0474, 3.00f),
                  82729 to Triple(253.6459, -42.3613, 3.62f), 84143 to Triple(258.0383, -43.2392, 3.32f),
                  86228 to Triple(264.3297, -42.9978, 1.86f), 87073 to Triple(266.8962, -40.127, 2.99f),
                  86670 to Triple(265.622, -39.03, 2.39f), 85927 to Triple(263.4022, -37.1038, 1.62f),
                  85696 to Triple(262.691, -37.2958, 2.70f)),
            listOf(intArrayOf(78820, 78401, 78265), intArrayOf(78401, 80112, 80763, 81266, 82396, 82514,
                   82729, 84143, 86228, 87073, 86670, 85927, 85696))),
        BuiltinCon("Leo", "Лев",          // «Серп» и треугольник Зосма — Денебола — Хорт
            mapOf(49669 to Triple(152.093, 11.9672, 1.40f), 49583 to Triple(151.8331, 16.7627, 3.49f),
                  50583 to Triple(154.9931, 19.8415, 2.08f), 50335 to Triple(154.1726, 23.4173, 3.43f),
                  48455 to Triple(148.1909, 26.007, 3.88f), 47908 to Triple(146.4628, 23.7743, 2.98f),
                  54872 to Triple(168.5271, 20.5237, 2.56f), 54879 to Triple(168.56, 15.4296, 3.33f),
                  57632 to Triple(177.2649, 14.5721, 2.14f)),
            listOf(intArrayOf(49669, 49583, 50583, 50335, 48455, 47908),   // серп
                   intArrayOf(50583, 54872, 57632, 54879, 49669),           // задняя полоса
                   intArrayOf(54872, 54879))),                              // Зосма—Хорт
        BuiltinCon("Gem", "Близнецы",     // Кастор…Поллукс (две дорожки), Альхена…Мебсута
            mapOf(36850 to Triple(113.6494, 31.8883, 1.58f), 37826 to Triple(116.329, 28.0262, 1.14f),
                  31681 to Triple(99.428, 16.3993, 1.93f), 32246 to Triple(100.983, 25.1311, 2.98f),
                  30343 to Triple(95.74, 22.5136, 2.87f), 35550 to Triple(110.0307, 21.9823, 3.53f),
                  34088 to Triple(106.0272, 20.5703, 3.79f)),
            listOf(intArrayOf(36850, 32246, 30343), intArrayOf(37826, 35550, 34088, 31681),
                   intArrayOf(36850, 37826))),
        BuiltinCon("Tau", "Телец",        // рожки: Элнат, Тянгуань; Альдебаран и Гиады
            mapOf(21421 to Triple(68.9802, 16.5093, 0.86f), 25428 to Triple(81.573, 28.6075, 1.65f),
                  26451 to Triple(84.4112, 21.1425, 3.00f), 20205 to Triple(64.9483, 15.6276, 3.65f),
                  20455 to Triple(65.7337, 17.5425, 3.76f), 20889 to Triple(67.1542, 19.1804, 3.53f)),
            listOf(intArrayOf(25428, 20889, 20455, 20205, 21421, 26451))),
        BuiltinCon("Peg", "Пегас",        // «Большой квадрат»
            mapOf(113963 to Triple(346.1902, 15.2053, 2.49f), 113881 to Triple(345.9436, 28.0828, 2.42f),
                  1067 to Triple(3.309, 15.1836, 2.83f), 677 to Triple(2.0969, 29.0904, 2.06f)),
            listOf(intArrayOf(113963, 113881, 677, 1067, 113963))),
        BuiltinCon("Boo", "Волопас",      // Арктур, Ицар, Неккар, Сегинус, Муфрид
            mapOf(69673 to Triple(213.9153, 19.1824, -0.05f), 72105 to Triple(221.2468, 27.0742, 2.35f),
                  74666 to Triple(228.8757, 33.3148, 3.46f), 73555 to Triple(225.4865, 40.3906, 3.49f),
                  71075 to Triple(218.0195, 38.3083, 3.04f), 71053 to Triple(217.9575, 30.3714, 3.57f),
                  67927 to Triple(208.6712, 18.3977, 2.68f)),
            listOf(intArrayOf(69673, 72105, 74666, 73555, 71075, 71053, 69673),
                   intArrayOf(69673, 67927))),
        BuiltinCon("CMa", "Большой Пёс",  // Сириус, Мирзам, Везен, Адара, Алудра
            mapOf(32349 to Triple(101.2872, -16.7161, -1.46f), 30324 to Triple(95.6749, -17.9559, 1.98f),
                  33579 to Triple(104.6565, -28.9721, 1.50f), 34444 to Triple(107.0979, -26.3932, 1.83f),
                  35904 to Triple(111.0238, -29.3031, 2.45f)),
            listOf(intArrayOf(30324, 32349, 34444, 33579), intArrayOf(34444, 35904))),
    )

    // Вершины созвездий (hip) → имя подписи звезды
    private val LINE_STAR_NAMES = mapOf(
        54061 to "Дубхе", 53910 to "Мерак", 58001 to "Фекда", 59774 to "Мегрец",
        62956 to "Алиот", 65378 to "Мицар", 67301 to "Бенетнаш", 72607 to "Кохаб",
        75097 to "Феркад", 85822 to "Йилдун", 746 to "Каф", 3179 to "Шедар",
        4427 to "Нави", 6686 to "Рукбах", 8886 to "Сегин",
        25336 to "Беллатрикс", 25930 to "Минтака", 26311 to "Альнилам",
        26727 to "Альнитак", 27366 to "Саиф", 26207 to "Мейсса",
        100453 to "Садр", 102488 to "Аль Джана", 97165 to "Фаварис",
        95947 to "Альбирео", 92420 to "Шелиак", 93194 to "Сулафат",
        97278 to "Таразед", 98036 to "Альшаин", 61084 to "Гакрукс",
        59747 to "Имаи", 78401 to "Дшубба", 78820 to "Акраб", 85927 to "Шаула", 86228 to "Саргас",
        85696 to "Лесат", 82396 to "Ларавага", 50583 to "Альгиеба", 50335 to "Адхафера",
        48455 to "Рас Эласад", 54872 to "Зосма", 54879 to "Хорт", 57632 to "Денебола",
        36850 to "Кастор", 31681 to "Альхена", 32246 to "Мебсута", 30343 to "Тейят",
        35550 to "Васат", 34088 to "Мекбуда", 25428 to "Элнат", 26451 to "Тянгуань",
        20205 to "Прима Гиад", 113963 to "Маркаб", 113881 to "Шеат", 1067 to "Альгениб",
        677 to "Альферац", 72105 to "Ицар", 73555 to "Неккар", 71075 to "Сегинус",
        67927 to "Муфрид", 30324 to "Мирзам", 33579 to "Адара", 34444 to "Везен", 35904 to "Алудра",
    )

    /**
     * Emits size − 1 segments per chain, each tagged with the constellation code; the UMa chains
     * of 5 and 4 hips give 4 + 3 = 7 segments.
     */
    private fun builtInLines(): List<SkyLine> {
        // Mutable because starFor adds synthesized vertices. A hip used by several chains or
        // figures, such as 77055 in UMi, therefore resolves to one SkyStar object.
        val byHip = builtIn().filter { it.hip != null }.associateBy { it.hip!! }.toMutableMap()
        val out = ArrayList<SkyLine>()
        for (c in BUILTIN_CONSTELLATIONS) for (poly in c.chains) for (i in 1 until poly.size) {
            // Both endpoints go through starFor, so built-in stars keep their names and proper
            // motion while other vertices get a synthesized star.
            out += SkyLine(c.code, starFor(byHip, c, poly[i - 1]), starFor(byHip, c, poly[i]))
        }
        return out
    }

    // Звезда вершины: из встроенного набора, иначе создаётся из координат созвездия
    private fun starFor(byHip: MutableMap<Int, SkyStar>, c: BuiltinCon, h: Int): SkyStar =
        byHip.getOrPut(h) {
            // getValue throws NoSuchElementException when the hip is not in this figure's map.
            val (ra, dec, mag) = c.stars.getValue(h)
            // Synthesized ids are 800 000 plus the hip, e.g. 54061 → 854061, with the name from
            // LINE_STAR_NAMES or null, no colour index and zero proper motion. These stars exist
            // only as line endpoints and are not added to stars.
            SkyStar(800_000 + h, h, name = LINE_STAR_NAMES[h], bayer = null, ra = ra, dec = dec, mag = mag,
                bv = null, pmRa = 0.0, pmDec = 0.0)
        }

    /**
     * Must stay below BUILTIN_CONSTELLATIONS and LINE_STAR_NAMES, because object initializers run
     * top to bottom; placed above them, builtInLines would read fields that are not yet set. It
     * runs before loadCached or refresh can replace these values.
     */
    init { // запасные созвездия и их имена (офлайн)
        lines = builtInLines()
        // Keys are the same codes that builtInLines puts on each SkyLine, so a segment's code
        // looks up its figure's name.
        constellationNames = BUILTIN_CONSTELLATIONS.associate { it.code to it.name }
    }
}
