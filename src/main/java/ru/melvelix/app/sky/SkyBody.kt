package ru.melvelix.app.sky

/** Тело Солнечной системы: позиция (ra/dec, градусы), цвет и расстояние. */
class SkyBody(
    val key: String,
    val name: String,
    val symbol: String,
    val color: Int,
    val ra: Double,
    val dec: Double,
    val distance: Double,
    val distanceUnit: String, // "а. е." | "км"
)
