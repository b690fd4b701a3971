package ru.melvelix.app.nav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The route server's reply as RouteApi reads it, and typed coordinates. */
class NavRulesTest {
    private fun error(code: Int, body: String) = assertThrows(RouteError::class.java) { RouteApi.parse(code, body) }.message

    @Test fun routeRepliesTheirErrorsAndNulls() {
        assertEquals("Сервер маршрутов недоступен", error(502, "<html>Bad Gateway</html>"))
        assertEquals("Ошибка сервера маршрутов (500)", error(500, ""))
        assertEquals("Не удалось проложить маршрут", error(200, """{"ok":false,"error":null}"""))
        assertEquals("Нет дороги", error(200, """{"ok":false,"error":"Нет дороги"}"""))
        assertEquals("Не удалось проложить маршрут", error(200, """{"ok":true,"coords":[[37.6,55.7]]}"""))
        val line = RouteApi.parse(200, """{"ok":"true","coords":[[37.6,55.7],[37.61,55.71]],"hints":[[5,13,2],["x",1],[0,2]],
            |"length_m":1500,"snap_end_m":4,"attribution":null}""".trimMargin())
        assertNull(line.attribution)
        assertEquals(55.71, line.lats[1], 0.0)
        // A hint's point index past the end is clamped to the last point; a malformed one is dropped.
        assertEquals(listOf(RouteHint(1, 13, 2), RouteHint(0, 2, 0)), line.hints)
        assertNull(line.timeS)
    }

    @Test fun typedCoordinatesInEachForm() {
        assertEquals(55.7558 to 37.6173, NavGeo.parseCoords("55,7558; 37,6173"))
        // Longitude first, with its letter: swapped back.
        val (lat, lon) = NavGeo.parseCoords("37°37'02\"E 55°45'21\"N")!!
        assertEquals(55.75583, lat, 1e-5); assertEquals(37.61722, lon, 1e-5)
        // Degrees and minutes, southern and western by the Russian letters.
        val (s, w) = NavGeo.parseCoords("33°52' ю.ш. 151°12' з.д.")!!
        assertEquals(-33.86667, s, 1e-5); assertEquals(-151.2, w, 1e-5)
        // Decimal degrees with their letters.
        assertEquals(55.7558 to 37.6173, NavGeo.parseCoords("55,7558 с.ш. 37,6173 в.д."))
        assertNull(NavGeo.parseCoords("95.0, 37.0"))
        assertNull(NavGeo.parseCoords("55 37"))
    }
}
