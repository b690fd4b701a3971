package ru.melvelix.app.coins

import kotlinx.serialization.Serializable

/**
 * Only id and d must be present when decoding; any other missing field takes its default: null,
 * zero count or empty description.
 */
@Serializable
data class Coin(
    val id: Int,
    val d: Int,       // номинал
    val y: Int? = null, // год
    val m: String? = null, // монетный двор
    val mn: String? = null, // другой монетный двор
    val mk: String? = null, // метка
    val met: String? = null, // металл
    val mg: String? = null,  // магнетизм
    val w: Double? = null,   // вес
    val dia: Double? = null, // диаметр
    val th: Double? = null,  // толщина
    val e: String? = null,  // гурт
    val c: String? = null,  // каталог
    val r: String? = null,  // редкость
    val t: Int? = null,  // тираж
    val n: Int = 0,     // количество
    val txt: String = "",  // описание
)
