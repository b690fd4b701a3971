/*
 * Builds the Open-Meteo request URL for a point, turns the JSON answer into a Forecast, and
 * derives short Russian texts from it: sky kind, condition wording, wind direction, pressure in
 * mmHg and field advice. url and parse agree on which current, hourly and daily fields exist, and
 * parse reads each hourly and daily field as a column whose position lines up with the time
 * column. fieldNotes works only on a parsed Forecast and uses hh and fmtT to format times and
 * temperatures. The mutable endpoint is shared state that url reads on every call.
 */
package ru.melvelix.app.weather

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Weather {

    const val ENDPOINT = "https://api.open-meteo.com/v1/forecast"
    /**
     * Read on every url call, so reassigning it changes the base of every URL built afterwards. It
     * starts as ENDPOINT.
     */
    var endpoint: String = ENDPOINT

    private val json = Json { ignoreUnknownKeys = true }

    /** URL прогноза. Зависимость: только [lat], [lon]. */
    fun url(lat: Double, lon: Double): String {
        // Locale.US keeps a dot as the decimal separator whatever the device locale is, and four
        // decimals are used, so 55.75 becomes "55.7500".
        val coords = "?latitude=" + "%.4f".format(Locale.US, lat) +
            "&longitude=" + "%.4f".format(Locale.US, lon)
        val current = "current=temperature_2m,relative_humidity_2m,apparent_temperature," +
            "is_day,precipitation,weather_code,cloud_cover,pressure_msl," +
            "wind_speed_10m,wind_direction_10m,wind_gusts_10m"
        val hourly = "hourly=temperature_2m,precipitation_probability,precipitation," +
            "weather_code,wind_speed_10m,is_day"
        val daily = "daily=weather_code,temperature_2m_max,temperature_2m_min," +
            "sunrise,sunset,precipitation_sum,precipitation_probability_max," +
            "wind_speed_10m_max,uv_index_max"
        // wind_speed_unit=ms asks for speeds in m/s, which is the unit the 10 and 15 thresholds in
        // fieldNotes assume.
        return endpoint + coords + "&" + current + "&" + hourly + "&" + daily +
            "&timezone=auto&forecast_days=10&wind_speed_unit=ms"
    }

    /**
     * Парсит ответ Open-Meteo. [fetchedAt] — момент загрузки, можно не задавать.
     */
    fun parse(text: String, fetchedAt: Long = 0L): Forecast {
        val root = json.parseToJsonElement(text).jsonObject
        // The !! throws if current, hourly or daily is absent. Any scalar missing inside current
        // falls back to 0 or 0.0 through num and int.
        val current = root["current"]!!.jsonObject
        val hourly = root["hourly"]!!.jsonObject
        val daily = root["daily"]!!.jsonObject

        val now = Now(
            time = LocalDateTime.parse(current["time"]!!.jsonPrimitive.content),
            temp = current.num("temperature_2m"),
            feels = current.num("apparent_temperature"),
            humidity = current.int("relative_humidity_2m"),
            isDay = current.int("is_day") == 1,
            precipitation = current.num("precipitation"),
            code = current.int("weather_code"),
            cloud = current.int("cloud_cover"),
            pressureHpa = current.num("pressure_msl"),
            wind = current.num("wind_speed_10m"),
            windDir = current.int("wind_direction_10m"),
            gusts = current.num("wind_gusts_10m"),
        )

        val hTime = hourly.column("time")
        val hTemp = hourly.dCol("temperature_2m")
        val hRainP = hourly.iCol("precipitation_probability")
        val hRain = hourly.dCol("precipitation")
        val hCode = hourly.iCol("weather_code")
        val hWind = hourly.dCol("wind_speed_10m")
        val hIsDay = hourly.iCol("is_day")
        // The row count comes from the time column. Columns read with [k] throw if they are
        // shorter than time, while getOrElse columns fill missing rows with a default, and isDay
        // defaults to day.
        val hours = hTime.indices.map { k ->
            Hour(
                time = LocalDateTime.parse(hTime[k]!!),
                temp = hTemp[k],
                rainChance = hRainP.getOrElse(k) { 0 },
                rain = hRain.getOrElse(k) { 0.0 },
                code = hCode[k],
                wind = hWind[k],
                isDay = hIsDay.getOrElse(k) { 1 } == 1,
            )
        }

        val dTime = daily.column("time")
        val dCode = daily.iCol("weather_code")
        val dMax = daily.dCol("temperature_2m_max")
        val dMin = daily.dCol("temperature_2m_min")
        val dSunRise = daily.column("sunrise")
        val dSunSet = daily.column("sunset")
        val dRain = daily.dCol("precipitation_sum")
        val dRainP = daily.iCol("precipitation_probability_max")
        val dWind = daily.dCol("wind_speed_10m_max")
        val dUv = daily.dCol("uv_index_max")
        val days = dTime.indices.map { k ->
            Day(
                date = LocalDate.parse(dTime[k]!!),
                code = dCode[k],
                tMax = dMax[k],
                tMin = dMin[k],
                sunrise = dSunRise[k]?.let { LocalDateTime.parse(it) },
                sunset = dSunSet[k]?.let { LocalDateTime.parse(it) },
                rain = dRain[k],
                rainChance = dRainP.getOrElse(k) { 0 },
                windMax = dWind[k],
                uv = dUv.getOrElse(k) { 0.0 },
            )
        }

        return Forecast(
            lat = root.num("latitude"),
            lon = root.num("longitude"),
            timezone = root["timezone"]?.jsonPrimitive?.content ?: "",
            elevation = root.num("elevation"),
            now = now,
            hours = hours,
            days = days,
            fetchedAt = fetchedAt,
        )
    }

    // --- парсинг полей JSON ---

    private fun JsonObject.num(key: String): Double =
        this[key]?.jsonPrimitive?.doubleOrNull ?: 0.0

    private fun JsonObject.int(key: String): Int =
        this[key]?.jsonPrimitive?.intOrNull ?: 0

    private fun JsonObject.column(key: String): List<String?> =
        (this[key] as? JsonArray)?.map {
            val p = it.jsonPrimitive
            // A bare JSON null has content "null" and is not a string, so it maps to null, while a
            // quoted "null" is kept as text. Numbers come through as their text form.
            if (p.isString || p.content != "null") p.content else null
        } ?: emptyList()

    private fun JsonObject.dCol(key: String): List<Double> =
        column(key).map { it?.toDoubleOrNull() ?: 0.0 }

    private fun JsonObject.iCol(key: String): List<Int> =
        column(key).map { it?.toDoubleOrNull()?.toInt() ?: 0 }

    // --- код погоды → вид неба и описание ---

    fun sky(code: Int): Sky = when (code) {
        // Codes not listed here fall into the else branch and show as CLOUDY.
        0, 1 -> Sky.CLEAR
        2 -> Sky.PARTLY
        3 -> Sky.CLOUDY
        45, 48 -> Sky.FOG
        51, 53, 55, 56, 57 -> Sky.DRIZZLE
        61, 63, 65, 66, 67, 80, 81, 82 -> Sky.RAIN
        71, 73, 75, 77, 85, 86 -> Sky.SNOW
        95, 96, 99 -> Sky.STORM
        else -> Sky.CLOUDY
    }

    fun describe(code: Int): String = when (code) {
        0 -> "ясно"
        1 -> "почти ясно"
        2 -> "переменная облачность"
        3 -> "пасмурно"
        45 -> "туман"
        48 -> "туман с изморозью"
        51 -> "лёгкая морось"
        53 -> "морось"
        55 -> "сильная морось"
        56, 57 -> "ледяная морось"
        61 -> "небольшой дождь"
        63 -> "дождь"
        65 -> "сильный дождь"
        66, 67 -> "ледяной дождь"
        71 -> "небольшой снег"
        73 -> "снег"
        75 -> "сильный снег"
        77 -> "снежная крупа"
        80 -> "небольшой ливень"
        81 -> "ливень"
        82 -> "сильный ливень"
        85 -> "небольшой снегопад"
        86 -> "сильный снегопад"
        95 -> "гроза"
        96, 99 -> "гроза с градом"
        else -> "—"
    }

    fun windWord(deg: Int): String {
        val sectors = arrayOf(
            "северный", "северо-восточный", "восточный", "юго-восточный",
            "южный", "юго-западный", "западный", "северо-западный",
        )
        // The double modulo maps negative and large angles into 0..359. For example, -90 becomes
        // 270.
        val normalized = ((deg % 360) + 360) % 360
        // Adding 22.5 centres each 45° sector on its direction. 270 gives 292.5/45 = 6.5, which is
        // index 6, "западный". 350 gives 8.27, and % 8 wraps that to 0, "северный".
        return sectors[((normalized + 22.5) / 45).toInt() % 8]
    }

    fun windShort(deg: Int): String {
        val sectors = arrayOf("С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ")
        val normalized = ((deg % 360) + 360) % 360
        return sectors[((normalized + 22.5) / 45).toInt() % 8]
    }

    /** Перевод давления из гПа в мм рт. ст. */
    fun mmHg(hpa: Double): Double = hpa * 0.750062

    // --- смысловые заметки: что это значит в поле ---

    fun fieldNotes(f: Forecast): List<String> {
        val notes = mutableListOf<String>()
        // Every rule below is checked in order, so the notes come out as precipitation, wind,
        // frost, dew, soil moisture and UV. Rules whose condition fails add nothing.
        val hrs = f.hoursAhead(12)

        // 1. Осадки.
        val rainNow = f.now.precipitation > 0.05 ||
            f.now.code.let { sky(it) in setOf(Sky.RAIN, Sky.DRIZZLE, Sky.STORM) }
        // This is the first hour with at least a 50 % chance or 0.3 mm. It is used only when it is
        // not already raining.
        val soonRain = hrs.firstOrNull { it.rainChance >= 50 || it.rain >= 0.3 }
        when {
            rainNow -> {
                // For ongoing precipitation, the "stops by" time is the first hour with under 30 %
                // chance and under 0.1 mm. If there is none, the note covers the whole window.
                val dry = hrs.firstOrNull { it.rainChance < 30 && it.rain < 0.1 }
                notes += if (dry != null) "осадки сейчас, стихнут к ${Weather.hh(dry.time)}"
                         else "осадки на ближайшие 12 часов"
            }
            soonRain != null ->
                notes += "дождь с ${Weather.hh(soonRain.time)} (${soonRain.rainChance} %) — возьмите накидку"
            else ->
                notes += "в ближайшие 12 часов сухо"
        }

        // 2. Ветер.
        val peak = maxOf(f.now.gusts, hrs.maxOfOrNull { it.wind } ?: 0.0)
        when {
            peak >= 15 -> notes += "порывы до ${peak.toInt()} м/с — в лесу опасно: сухостой и ветки"
            peak >= 10 -> notes += "ветрено, порывы до ${peak.toInt()} м/с"
        }

        // 3. Заморозки.
        val today = f.days.firstOrNull()
        // Today's low must be at or below zero while the high stays above -5. A day of -10/-7
        // therefore produces no frost note.
        if (today != null && today.tMin <= 0.0 && today.tMax > -5.0)
            notes += "ночью заморозок до ${fmtT(today.tMin)}"

        // 4. Роса: влажно, ночь, выше нуля.
        if (f.now.humidity >= 90 && !f.now.isDay && f.now.temp > 0)
            notes += "высокая влажность — утром сильная роса"

        // 5. Переизбыток влаги за двое суток.
        val dayRain = f.days.take(2).sumOf { it.rain }
        if (dayRain >= 10)
            notes += "за двое суток ${dayRain.toInt()} мм осадков — грунтовки раскиснут"

        // 6. Ультрафиолет.
        val uv = f.days.firstOrNull()?.uv ?: 0.0
        if (uv >= 6)
            notes += "сильное солнце (УФ ${uv.toInt()}) — нужны шляпа и вода"

        return notes
    }

    /**
     * The time is shown as a zero-padded 24-hour clock, so 7:05 becomes "07:05".
     */
    fun hh(t: LocalDateTime): String = "%02d:%02d".format(t.hour, t.minute)

    fun fmtT(t: Double): String {
        // Math.round rounds halves upward, so 2.5 gives 3 and -0.5 gives 0. Only positive values
        // get a "+", so zero prints as "0°" and 3.6 prints as "+4°".
        val r = Math.round(t).toInt()
        return (if (r > 0) "+" else "") + "$r°"
    }
}
