package ru.melvelix.app.chat

import android.content.Context
import android.location.LocationManager

/**
 * Последняя известная точка телефона (широта, долгота): самый свежий фикс из всех провайдеров
 * LocationManager; null — фиксов нет или нет разрешения на геолокацию.
 */
fun lastLocation(ctx: Context): Pair<Double, Double>? {
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val best = lm.getProviders(false).mapNotNull { p ->
        try { lm.getLastKnownLocation(p) } catch (e: SecurityException) { null }
    }.maxByOrNull { it.time } ?: return null
    return best.latitude to best.longitude
}
