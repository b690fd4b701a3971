package ru.melvelix.app.sky

/** Одна звезда каталога: каталожные данные и кеш координат на дату. */
class SkyStar(
    val id: Int,
    /** Hipparcos id. */
    val hip: Int?,
    val name: String?,
    val bayer: String?,
    val ra: Double,
    val dec: Double,
    val mag: Float,
    val bv: Float?,
    val pmRa: Double,
    val pmDec: Double,
) {
    /** Экваториальные координаты на дату просмотра (кеш по эпохе). */
    var raDate: Double = ra
    var decDate: Double = dec
    /**
     * 0.0 means never prepared; the current JD is far more than a day away, so the first prepare
     * always computes.
     */
    var preparedJd = 0.0
    /** Цвет считается один раз (зависит только от B-V). */
    var color = 0
}
