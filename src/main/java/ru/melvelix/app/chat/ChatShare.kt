/*
 * Holds one shared geo point and one shared ad as Compose state; each stays null until set, and a
 * new value replaces the previous one.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Расшаренная гео-точка. */
object ChatShare {
    var pendingPoint by mutableStateOf<Pair<Double, Double>?>(null)

    /** Расшаренное объявление. */
    data class PendingAd(val adId: Int, val title: String, val price: String, val photo: String?, val sellerId: Int)
    var pendingAd by mutableStateOf<PendingAd?>(null)
}
